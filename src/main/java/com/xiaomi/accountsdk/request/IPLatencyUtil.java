/*
 * Measures round-trip latency to IP addresses by running a single system ping per address and
 * parsing the reported time. getLatencies submits one task per IP to the shared executor and
 * collects results in a concurrent map. It waits on a latch for the tasks only up to a
 * caller-given limit. getLatency, extractLatencyFromPingResult and ping are protected steps, so
 * subclasses can replace the process call or the parsing.
 */
package com.xiaomi.accountsdk.request;

import android.util.Log;

import com.xiaomi.accountsdk.utils.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取IP的latency
 */
public class IPLatencyUtil {
    public static final String TAG = IPLatencyUtil.class.getSimpleName();

    /**
     * 并发地获取IP的latency，最多等待指定的时间
     *
     * @param ips 获取latency的IP地址
     * @param time  等待的时间量， 负值指示根本不等待
     * @param unit   时间参数的时间单位
     * @return IP的latency，latency的单位为毫秒；ips为null时返回null
     */
    public Map<String, Integer> getLatencies(List<String> ips, long time, TimeUnit unit) {
        final ConcurrentHashMap<String, Integer> map;
        if (ips == null) {
            map = null;
        } else {
            // One count per IP, so the wait ends early once every task has stored its result; an
            // empty list gives a zero count and await returns at once with an empty map.
            final CountDownLatch latch = new CountDownLatch(ips.size());
            map = new ConcurrentHashMap<String, Integer>();
            for (final String ip : ips) {
                final ConcurrentHashMap<String, Integer> finalMap = map;
                IPUtilExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Integer.MAX_VALUE is the fallback, so an IP whose ping fails or prints
                        // no time is recorded as the slowest possible.
                        finalMap.put(ip, getLatency(ip, Integer.MAX_VALUE));
                        latch.countDown();
                    }
                });
            }

            try {
                // After the timeout the map is returned as it stands, holding only finished IPs,
                // while tasks still running keep adding to that same map.
                latch.await(time, unit);
            } catch (InterruptedException e) {
                Log.e(TAG, "getLatencies", e);
            }
        }
        return map;
    }

    protected int getLatency(String ip, int defaultValue) {
        int latency = defaultValue;
        BufferedReader inputReader = null;
        try {
            Process process = ping(ip);
            // Blocks until ping exits; a nonzero exit (for example, host unreachable) keeps the
            // default without reading output.
            int exit = process.waitFor();
            if (exit == 0) {
                StringBuilder sb = new StringBuilder();
                inputReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                String inputLine;
                while ((inputLine = inputReader.readLine()) != null) {
                    sb.append(inputLine);
                }
                String r = sb.toString();
                // Output lines are joined without separators before parsing; the regex only needs
                // the first "time=" match.
                latency = extractLatencyFromPingResult(r, latency);
            } else {
                return latency;
            }
        } catch (InterruptedException e) {
            return latency;
        } catch (IOException e) {
            return latency;
        } finally {
            if (inputReader != null) {
                IOUtils.closeQuietly(inputReader);
            }
        }
        return latency;
    }

    protected int extractLatencyFromPingResult(String r, int defaultValue) {
        int latency = defaultValue;
        // Matches forms such as "time=23.6 ms" or "time = 8 ms", capturing digits and dots.
        Pattern pattern = Pattern.compile("time\\s*=\\s*([\\d\\.]+)\\s*ms");
        Matcher matcher = pattern.matcher(r);
        if (matcher.find()) {
            // Rounded to whole milliseconds, so "23.6" becomes 24 and "0.4" becomes 0.
            latency = Math.round(Float.valueOf(matcher.group(1)));
        }
        return latency;
    }

    protected Process ping(String ip) throws IOException {
        return Runtime.getRuntime().exec("ping -c 1 " + ip);
    }
}

/*
 * Builds a priority-ordered list of IPv4 addresses for a host by combining DNS results with fixed
 * backup IPs. Order comes from latencies saved earlier for the current network when available.
 * Otherwise it comes from the carrier code: the backup IP tied to the device's operator is moved
 * first, and a background measurement is started whose results are stored for the next call. All
 * device-specific data (operator, network name, latency storage) comes through a static
 * IPUtilExternal hook. Without that hook only DNS-then-backup order with no reordering is used.
 */
package com.xiaomi.accountsdk.request;

import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class IPUtil {
    /**
     * Each backup IP can be overridden through a JVM system property; the literal is the default.
     */
    static final String C_ID_MI_COM_BACKUP_IP_CHINA_MOBILE = System.getProperty("passport.backup.ip.mobile", "111.13.142.12");
    static final String C_ID_MI_COM_BACKUP_IP_CHINA_TELECOM = System.getProperty("passport.backup.ip.telecom", "106.38.211.99");
    static final String C_ID_MI_COM_BACKUP_IP_CHINA_UNICOM = System.getProperty("passport.backup.ip.unicom", "111.206.200.5");
    /**
     * These arrays must stay sorted ascending because sortByOperator looks them up with
     * Arrays.binarySearch.
     */
    static final String[] OPERATOR_CHINA_MOBILE = {"46000", "46002", "46007"};
    static final String[] OPERATOR_CHINA_UNICOM = {"46001", "46006"};
    static final String[] OPERATOR_CHINA_TELECOM = {"46003", "46005"};
    /**
     * Upper bound the background measurement waits for all pings before saving whatever has
     * completed.
     */
    static final long IP_LATENCY_TIME_OUT = 10;
    static final TimeUnit IP_LATENCY_TIME_OUT_UNIT = TimeUnit.MINUTES;
    /**
     * Static and shared by every instance; null disables operator sorting, saved latencies and
     * background measurement.
     */
    private static IPUtilExternal sIpUtilExternal = null;

    /**
     * Host to backup IPs; only the listed host gets fallback addresses.
     */
    static HashMap<String, String[]> sBackupIpsOfHosts = new HashMap<String, String[]>();

    static {
        sBackupIpsOfHosts.put("c.id.mi.com", new String[]{
                C_ID_MI_COM_BACKUP_IP_CHINA_MOBILE,
                C_ID_MI_COM_BACKUP_IP_CHINA_TELECOM,
                C_ID_MI_COM_BACKUP_IP_CHINA_UNICOM,
        });
    }

    /**
     * Backup IP to the carrier codes it is preferred for; with these tables each code belongs to
     * at most one IP.
     */
    static HashMap<String, String[]> sPreferOperatorsOfIPs = new HashMap<String, String[]>();

    static {
        sPreferOperatorsOfIPs.put(C_ID_MI_COM_BACKUP_IP_CHINA_MOBILE, OPERATOR_CHINA_MOBILE);
        sPreferOperatorsOfIPs.put(C_ID_MI_COM_BACKUP_IP_CHINA_UNICOM, OPERATOR_CHINA_UNICOM);
        sPreferOperatorsOfIPs.put(C_ID_MI_COM_BACKUP_IP_CHINA_TELECOM, OPERATOR_CHINA_TELECOM);
    }

    public static void setIpUtilExternal(IPUtilExternal newIpUtilExternal) {
        sIpUtilExternal = newIpUtilExternal;
    }

    /**
     * Gets the IPs of specific host ordered by priority.
     *
     * @param host the host whose IPs will be queried.
     * @return the IPs of the host. The returned array is never null.
     */
    public String[] getIPsOfHost(String host) {
        // DNS addresses come first and backup IPs are appended only if not already present, so
        // that is the order before any sorting.
        ArrayList<String> ips = new ArrayList<String>();
        final String networkName;
        Map<String, Integer> ipLatencies = null;

        addDnsIps(host, ips);
        addBackupIps(host, ips);
        if (sIpUtilExternal != null) {
            networkName = sIpUtilExternal.getNetworkName();
            // Latencies are keyed by network name, so values measured on one network are not
            // reused on another.
            ipLatencies = sIpUtilExternal.loadIPLatencies(networkName);
        }
        // No saved data yet: order by carrier now and measure in the background, so a later call
        // can sort by latency.
        if (ipLatencies == null || ipLatencies.isEmpty()) {
            sortByOperator(ips);
            getAndSaveIPLatenciesAsync(ips, IP_LATENCY_TIME_OUT, IP_LATENCY_TIME_OUT_UNIT);
        } else {
            sortByLatency(ips, ipLatencies);
        }

        return ips.toArray(new String[ips.size()]);
    }

    protected void getAndSaveIPLatenciesAsync(final ArrayList<String> ips, final long time,
            final TimeUnit unit) {
        // Measurement is skipped when there is no hook or no network name, since results could not
        // be stored under a key.
        if (sIpUtilExternal != null) {
            final String networkName = sIpUtilExternal.getNetworkName();
            if (networkName != null) {
                IPUtilExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        IPLatencyUtil ipLatencyUtil = new IPLatencyUtil();
                        // Runs on a pool thread and itself blocks up to the timeout while its own
                        // ping tasks run on the same pool.
                        Map<String, Integer> ipLatencies = ipLatencyUtil
                                .getLatencies(ips, time, unit);
                        final String networkNameNow = sIpUtilExternal.getNetworkName();
                        // If the network changed while pinging, the results describe the old
                        // network and are discarded rather than saved under the wrong name.
                        if (TextUtils.equals(networkName, networkNameNow)) {
                            sIpUtilExternal.saveIpLatencies(networkName, ipLatencies);
                        }
                    }
                });
            }
        }
    }

    /**
     * Null when no hook is installed, which makes sortByOperator leave the list unchanged.
     */
    protected String getNetworkOperator() {
        if (sIpUtilExternal != null) {
            return sIpUtilExternal.getNetworkOperator();
        } else {
            return null;
        }
    }

    protected void addBackupIps(String host, ArrayList<String> ips) {
        if (sBackupIpsOfHosts.containsKey(host)) {
            String[] backupIps = sBackupIpsOfHosts.get(host);
            // The contains check keeps a backup IP that DNS already returned from appearing twice.
            for (String ip : backupIps) {
                if (!ips.contains(ip)) {
                    ips.add(ip);
                }
            }
        }
    }

    protected void addDnsIps(String host, ArrayList<String> ips) {
        InetAddress[] adds = null;
        try {
            // An unresolvable host leaves adds null, so the list gets no DNS entries.
            adds = Inet4Address.getAllByName(host);
        } catch (UnknownHostException e) {
            // unresolvable host: only backup IPs are used
        }

        if (adds != null) {
            for (InetAddress add : adds) {
                ips.add(add.getHostAddress());
            }
        }
    }

    /**
     * Collects IPs whose preferred carrier codes include the current operator, then moves each to
     * the front, keeping the rest in their existing order.
     */
    protected void sortByOperator(List<String> ips) {
        ArrayList<String> preferIps = new ArrayList<String>();
        final String operator = getNetworkOperator();
        if (operator != null) {
            for (String ip : ips) {
                String[] prferOperators = sPreferOperatorsOfIPs.get(ip);
                if (prferOperators != null) {
                    // Binary search relies on the code arrays being sorted; for example operator
                    // "46002" finds index 1 in the mobile array.
                    if (Arrays.binarySearch(prferOperators, operator) >= 0) {
                        preferIps.add(ip);
                    }
                }
            }
        }

        if (!preferIps.isEmpty()) {
            for (String preferIp : preferIps) {
                ips.remove(preferIp);
                // Each moved IP goes to index 0, so with several matches the last one found ends
                // up first.
                ips.add(0, preferIp);
            }
        }
    }

    /**
     * Sorts ascending by saved latency; IPs with no entry go after all measured ones. Example:
     * latencies {a:30, b:12} with c unknown gives b, a, c, and Collections.sort keeps ties in
     * their prior order.
     */
    protected void sortByLatency(List<String> ips, Map<String, Integer> ipLatencies) {
        final Map<String, Integer> finalLatencies = ipLatencies;
        Collections.sort(ips, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                Integer lLetency = finalLatencies.get(lhs);
                Integer rLetency = finalLatencies.get(rhs);
                if (lLetency != null && rLetency != null) {
                    return lLetency - rLetency;
                } else if (lLetency == null && rLetency == null) {
                    return 0;
                } else if (rLetency == null) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Device-side hook that supplies carrier and network identity and persists measured latencies;
     * installed through setIpUtilExternal.
     */
    public interface IPUtilExternal {
        /**
         * 获取运营商信息，例如中国移动返回{@code 46000}, 中国联通返回{@code 46001}, 中国电信返回{@code 46003}
         *
         * @return Mobile Country Code and Mobile Network Code
         * concatenated together as network code
         */
        String getNetworkOperator();

        /**
         * 获取当前的网络名称，当网络变化时必须返回不同的值
         *
         * @return Service Set Identifier
         */
        String getNetworkName();

        /**
         * 保存IP的latency
         *
         * @param networkName 保存IP的latency到哪个网络
         * @param ipLatencies IP的latency，latency的单位为毫秒
         */
        void saveIpLatencies(String networkName, Map<String, Integer> ipLatencies);

        /**
         * 加载保存过的IP的latency
         *
         * @param networkName 从哪个网络加载
         * @return 保存过的IP的latency，latency的单位为毫秒
         */
        Map<String, Integer> loadIPLatencies(String networkName);
    }
}

/*
 * Keeps per-user files in the app's files directory under users/<userId>, and hands out per-user
 * SharedPreferences. Objects go through Java serialization wrapped in Coder's Base64 stream, while
 * strings are Base64-encoded one line per write or append and decoded together by read. Each file
 * operation first takes a lock object keyed by user id plus file name and shared by the whole
 * process, so separate instances for the same user take turns on the same file. Only the user id
 * crosses a Parcel, and the receiving side rebuilds context and directory from it.
 */
package com.xiaomi.xmsf.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.xmsf.payment.data.Coder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Scanner;

public class UserStorage implements Parcelable {
	/**
	 * Static, so every instance in the process shares these locks; entries are added and never
	 * removed here.
	 */
	private static HashMap<String, Object> sFileLocks = new HashMap<>();
	
	private String mUserId;
	private File   mDir;
	private Context  mContext;
	
	/**
	 * The context comes from the App singleton, not from a caller. mkdirs' result is ignored, so
	 * an existing directory is fine; a null userId gives users/null through string concatenation.
	 */
	private UserStorage(String userId) {
	    mContext = App.getInstance().getApplicationContext();
		mUserId = userId;
		File fileDir = mContext.getFilesDir();
        mDir = new File(fileDir, "users" + File.separator + mUserId);
        mDir.mkdirs();
	}

	public static UserStorage newUserStorage(String userId) {
		return new UserStorage(userId);
	}

	/**
	 * Any exception is swallowed, so the caller gets no signal, and the FileOutputStream open has
	 * already truncated the file by then.
	 */
	public void writeObject(String name, Serializable serializable) {
		Object fileLock = getFileLock(name);

		synchronized (fileLock) {
			FileOutputStream fos = null;
			OutputStream os = null;
			ObjectOutputStream oos = null;
			try {
				fos = new FileOutputStream(new File(mDir, name));
				os = Coder.encodeBase64Stream(fos);
				oos = new ObjectOutputStream(os);
				oos.writeObject(serializable);
			} catch (Exception e) {
			} finally {
				// Closing oos first pushes its buffered bytes through the encoding stream into
				// fos; the later closes cover a wrapper constructor throwing before oos existed.
				if (oos != null) {
					try {
						oos.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Returns null on any failure, including a missing file. The cast to T is erased, so an object
	 * of the wrong type fails with ClassCastException at the caller's assignment.
	 */
	public <T extends Serializable> T readObject(String name) {
		Object fileLock = getFileLock(name);

		synchronized (fileLock) {
			FileInputStream fis = null;
			InputStream is = null;
			ObjectInputStream ois = null;
			try {
				fis = new FileInputStream(new File(mDir, name));
				is = Coder.decodeBase64Stream(fis);
				ois = new ObjectInputStream(is);

				return (T) ois.readObject();
			} catch (Exception e) {
				return null;
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public void write(String name, String content) {
		Object fileLock = getFileLock(name);
		
		synchronized (fileLock) {
			PrintWriter pw = null;
			try {
				// The PrintWriter(File) constructor truncates an existing file, so the result is
				// exactly one encoded line.
				pw = new PrintWriter(new File(mDir, name));
				pw.println(Coder.encodeBase64(content));
				pw.flush();
			} catch (Exception e) {
			} finally {
				if (pw != null) {
					pw.close();
				}
			}
		}
	}

	public void append(String name, String content) {
		Object fileLock = getFileLock(name);
		
		synchronized (fileLock) {
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			PrintWriter pw = null;
			try {
				// Append mode: each call adds one more separately encoded line.
				fos = new FileOutputStream(new File(mDir, name), true);
				bos = new BufferedOutputStream(fos);
				pw = new PrintWriter(bos);
				pw.println(Coder.encodeBase64(content));
				pw.flush();
			} catch (Exception e) {
			} finally {
				if (pw != null) {
					pw.close();
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public String read(String name) {
		Object fileLock = getFileLock(name);
		
		synchronized (fileLock) {
			StringBuilder sb = new StringBuilder();
			Scanner scanner = null;
			try {
				scanner = new Scanner(new File(mDir, name));
				while (scanner.hasNextLine()) {
					// Lines are re-joined with "\n" and the whole text goes to Coder.decodeBase64
					// at once, so a file built by several appends is decoded in one call.
					sb.append(scanner.nextLine() + "\n");
				}

				return Coder.decodeBase64(sb.toString());
			} catch (Exception e) {
				return null;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}
	}

	public boolean delete(String name) {
		Object fileLock = getFileLock(name);
		
		synchronized (fileLock) {
			File file = new File(mDir, name);
			return file.delete();
		}
	}
	
	public long lastModified(String name) {
		Object fileLock = getFileLock(name);
		
		synchronized (fileLock) {
			File file = new File(mDir, name);
			// File.lastModified gives 0 for a missing file.
			return file.lastModified();
		}
	}

	public SharedPreferences getPreference() {
		return mContext.getSharedPreferences(mUserId, Context.MODE_PRIVATE);
	}

	public SharedPreferences getPreference(String name) {
		// User "42" with name "pay" uses the preference file "42_pay".
		return mContext.getSharedPreferences(mUserId + "_" + name, Context.MODE_PRIVATE);
	}
	
	private Object getFileLock(String name) {
	    synchronized (sFileLocks) {
	        String key = mUserId + name;
	        
	        Object lock = sFileLocks.get(key);
	        if (lock == null) {
	            lock = new Object();
	            sFileLocks.put(key, lock);
	        }
	        return lock;
	    }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel runs the private constructor again, which re-reads the App context and
		// re-creates the directory.
		dest.writeString(mUserId);
	}
	
	public static final Parcelable.Creator<UserStorage> CREATOR = new Creator<UserStorage>() {

		@Override
		public UserStorage[] newArray(int size) {
			return new UserStorage[size];
		}

		@Override
		public UserStorage createFromParcel(Parcel source) {
			UserStorage userStorage = new UserStorage(source.readString());
			return userStorage;
		}
	};
}

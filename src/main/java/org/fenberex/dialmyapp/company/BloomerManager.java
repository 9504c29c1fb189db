/*
 * Keeps a versioned membership filter downloaded from "/phone.bloom" and cached as bloomer.bloom
 * in the app files directory. Its version only moves upward. configure loads the saved copy on a
 * background thread and then marks the manager ready; until then, broadcasts and version requests
 * are ignored. setRequestedVersion and requestUpdate record what is wanted and call tryReport.
 * wantToSend picks the version to fetch, and doSend downloads, parses and saves the data, then
 * notifies listeners through the subsystem's executor. The data is read as gzip-compressed Java
 * serialization or as JSON, chosen by Flags.USE_JSON_BLOOM_FILTER.
 */
package org.fenberex.dialmyapp.company;

import android.content.Context;
import android.content.Intent;

import com.google.common.hash.BloomFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import app.company.profiles.GuavaBloomFilterSet;
import app.company.profiles.LegacyBloomFilterSet;
import app.company.profiles.MembershipFilter;
import app.config.Flags;
import app.net.response.StreamResponseHandler;
import net.request.HttpMethod;
import net.request.Request;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.callmyapp.hash.BloomFilterConverter;
import org.fenberex.dialmyapp.app.AppReceiver;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ReceivingManager;
import org.fenberex.dialmyapp.app.ReportingSubsystem;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.userdata.ConfigurationDataManager;

public class BloomerManager extends ReportingSubsystem {
	
	public MembershipFilter 				filter;
	/**
	 * -1 means no filter has been loaded; a loaded filter replaces the current one only when its
	 * version is strictly greater.
	 */
	public volatile long 					version = -1L;
	public volatile long 					requestedVersion = -1L;

	public HashMap<String, String> 		metadata = new HashMap<String, String>();

	/**
	 * Set once the initial load attempt has finished, whether or not it succeeded.
	 */
	public volatile boolean                ready = false;

	/**
	 * Makes wantToSend return -1L and makes doSend download even when the current version looks up
	 * to date.
	 */
	public boolean							updatePending = false;

	public final Collection<UpdateListener> 
											listeners = Collections.synchronizedCollection(new ArrayList<UpdateListener>());

	public NetConnection 					netConnection = NetConnection.getInstance(application);

	public BloomerManager(Context ctx) {
		super(ctx, "BloomerManager", "/phone.bloom?bloom");
	}

	@Override
	public void configure() {
		super.configure();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!tryLoadSaved()) {
					// ready must be set before setRequestedVersion, which returns immediately
					// while ready is false.
					ready = true;
					logInfo("not loaded");
					// Passing -1 skips the version comparison, so a first download is requested
					// when nothing could be loaded from disk.
					setRequestedVersion(-1);
				} else {
					ready = true;
					notifyListeners();
				}
			}
		}).start();
	}

	@Override
	public boolean doSend(Object req) throws IOException {
		// req must be a Long, as are the values wantToSend returns.
		final long version = (Long)req;

		String url = Flags.USE_JSON_BLOOM_FILTER ? "/phone.bloom?bloom&format=json" : "/phone.bloom?bloom";
		
		logInfo("Requesting update of bloomer to " + version);
		
		// The download is skipped only when a version is loaded, that version is at least the
		// requested one, and no update is pending. For example, a current version of 5 and a
		// request for 3 return true at once.
		if (this.version > 0 && this.version >= version) {
			if (!updatePending) {
				logInfo("No need to update bloomer to version " + version + " as current version is " + this.version);
				return true;
			}
		}

		Request request = new Request(HttpMethod.GET, url);
		request.setUseCache(true);
		request.setResponseHandler(new StreamResponseHandler());

		ByteArrayInputStream raw = (ByteArrayInputStream) netConnection.runSync(request).getBody();
		
		if (raw == null) {
			logInfo("Failed to download bloomer update");
			updatePending = false;
			return false;
		}
		
		updatePending = false;
		
		// ByteArrayInputStream ignores the read limit and keeps this position, so reset can rewind
		// to the start after loadFilter has consumed the stream; its close call has no effect.
		raw.mark(0);

		if (!loadFilter(raw)) {
			logInfo("Failed to read loaded bloomer");
			return false;
		}
		
		raw.reset();
		File saved = new File(application.getFilesDir(), "bloomer.bloom");
		
		try {
			FileOutputStream os = new FileOutputStream(saved);
			byte buff[] = new byte[64*1024];
			int count;
			// read returns -1 at the end of the data, which ends the loop; a zero count writes
			// nothing.
			do {		
				count = raw.read(buff, 0, buff.length);
				if (count > 0)
					os.write(buff, 0, count);
			} while (count >= 0);		
			os.close();
			logInfo("Updated bloomer successfully saved: " + version);
		} catch (IOException e) {
			logError(e);
		}
		
		// Listeners are notified once the data has parsed, even if writing the file failed.
		notifyListeners();
		
		return true;
		
	}


	public void addListener(UpdateListener listener) {
		// A listener added after a filter is already loaded is notified at once, so it does not
		// wait for the next update.
		listeners.add(listener);
		if (null != filter)
			notifyListener(listener);
	}
	
	/**
	 * Returns true only when a filter is loaded and does not contain the key; with no filter it
	 * returns false.
	 */
	public synchronized boolean isKnownAbsent(String key) {
		MembershipFilter filterCopy = filter;
		return ((filterCopy != null) && !filterCopy.contains(key));
	}


	public boolean doesNotContain(String key) {
		return isKnownAbsent(key);
	}

	public void requestUpdate() {
		updatePending = true;
		tryReport();
	}

	public boolean hasNoFilter() {
		return filter == null;
	}

	/**
	 * Same result as hasNoFilter.
	 */
	public boolean isBloomNull() {
		return hasNoFilter();
	}
	
	public final boolean tryLoadSaved() {
		File saved = new File(application.getFilesDir(), "bloomer.bloom");
		try {
			// A missing or unreadable file gives false. On success, loadFilter has already closed
			// the file stream.
			if (saved.exists()) {
				FileInputStream is = new FileInputStream(saved);
				if (loadFilter(is))
					return true;
			}
		} catch (IOException e) {
		}

		return false;
	}
	public final boolean loadFilter(InputStream istream) {
		
		if (Flags.USE_JSON_BLOOM_FILTER)
			return loadJsonFilter(istream);
		
		try {
			GZIPInputStream is = new GZIPInputStream(istream);
			ObjectInputStream ois = new ObjectInputStream(is) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Two-character names starting with '[' are primitive array descriptors such
					// as "[J" for long[].
					boolean primitiveArray = name.length() == 2 && name.charAt(0) == '[';
					// Only classes from com.google.common.hash, java.lang.Enum and primitive
					// arrays may be deserialized; any other class aborts the load with
					// InvalidClassException.
					if (!name.startsWith("com.google.common.hash.") && !"java.lang.Enum".equals(name) && !primitiveArray)
						throw new InvalidClassException(name, "unexpected class in bloom filter data");
					return super.resolveClass(desc);
				}
			};

			@SuppressWarnings("unchecked")
			BloomFilter<String> filter = (BloomFilter<String>) ois
					.readObject();

			// Binary layout after the serialized filter: a long version, then an int count
			// followed by that many UTF key/value pairs of metadata.
			long version = ois.readLong();
			
			try {
				// The metadata is cleared and refilled even when the version is not newer. Read
				// errors in this block are swallowed, so data without metadata still loads.
				metadata.clear();
				int size = ois.readInt();
	
				for (int n = 0; n != size; ++n)
					metadata.put(ois.readUTF(), ois.readUTF());
				
				
			} catch (Exception e) {
	
			}

			ois.close();
			is.close();
			istream.close();

			synchronized(this) {
				// The version is compared under the object lock so that concurrent loads cannot
				// install an older filter over a newer one.
				if (version > this.version) {
					this.version = version;
					this.filter = new GuavaBloomFilterSet(filter);
				}
			}
			
			return true;
		} catch (IOException e) {
			logError(e);
			return false;
		} catch (ClassNotFoundException e) {
			logError(e);
			return false;
		} catch (ClassCastException e) {
			logError(e);
			return false;
		} catch (Throwable e) {
			logError(e);
			return false;
		}
	}
	
	public final boolean loadJsonFilter(InputStream jsonRaw) {
		if (null == jsonRaw)
			return false;
		BufferedReader br;
		try {
			br = new BufferedReader(new InputStreamReader(jsonRaw));
			StringBuilder content = new StringBuilder();
			// Lines are joined without newlines, which JSON parsing tolerates.
			for (String bloomerLine = br.readLine(); 
			     bloomerLine != null;
			     bloomerLine = br.readLine())
				content.append(bloomerLine);

			jsonRaw.close();

			JSONObject json = new JSONObject(content.toString());
			BloomFilter<String> bloomFilter = BloomFilterConverter.fromJson(json);
			// The version defaults to 0, which still exceeds the initial -1, so versionless JSON
			// is accepted when nothing is loaded but never replaces a loaded filter.
			long version = json.optLong("version",0);

			synchronized(this) {
				if (version > this.version) {
					this.version = version;
					this.filter = new LegacyBloomFilterSet(bloomFilter);
				}
			}
			return true;
		} catch (IOException e) {
			BaseApplication.logError("read bloomer exception: " + e);
		} catch (JSONException e) {
			BaseApplication.logError("failed to form JSONObject for bloom filter " + e);
		}
		return false;
	}

	public final void notifyListeners() {
		for (final UpdateListener listener : listeners) {
			notifyListener(listener);
		}
	}
	public final void notifyListener(final UpdateListener listener) {
		// onUpdate runs through the subsystem's execute, not on the caller's thread.
		execute(new Runnable() {
			@Override
			public void run() {
				listener.onUpdate();
			}
		});
	}

	@Override
	public void onReceive(ReceivingManager receivingManager,
			AppReceiver receiver, Intent intent) {
		// Broadcasts are dropped until the initial load attempt has finished.
		if (ready)
			super.onReceive(receivingManager, receiver, intent);
	}

	public void removeListener(UpdateListener listener) {
		listeners.remove(listener);
	}
	
	public void setRequestedVersion(long version) {
        if (!ready)
            return;
		synchronized(this) {
			// A version other than -1 is ignored when it is not above the version already
			// requested or loaded. For example, with version 7 loaded and 7 requested, asking for
			// 8 stores 8 and reports, while asking for 6 returns.
			if (version != -1 && ( (requestedVersion >= version) || (this.version > 0 && this.version >= version))) {
				logInfo("No need to update bloomer to " + version);
				return;
			}
			this.requestedVersion = version;
		}
		tryReport();
	}

	@Override
	public Object wantToSend() {
        // Null means nothing to send: no network, out of scope, or the loaded version is not
        // behind the requested one.
        if (!checkNetConnection())
            return null;

		if (!ConfigurationDataManager.isInScope(application))
			return null;

		if (updatePending) {
			return -1L;
		}

		// With nothing loaded this returns requestedVersion even when it is -1, so doSend fetches
		// the current data.
		if (version == -1L || requestedVersion > version) 
			return requestedVersion;
		
		return null;
	}

	public static interface UpdateListener {
		void onUpdate();
	}
	
}

/*
 * Exposes telephony, SMS, call control, sound playback, permissions, auth tokens and SIM details
 * to the web layer as named Cordova actions, all routed through handleAction. initialize registers
 * CallStateListener with the TelephonyManager, and each change the listener sees is pushed as an
 * event to the callback stored by the "subscribe" action until onDestroy unregisters it. Actions
 * needing a runtime permission keep their arguments or callback in fields until
 * onRequestPermissionResult answers. playSound and stopSound share mediaPlayer, soundCompletion
 * and the static loadingSound flag, with soundLock guarding only the start of playback.
 */
package org.fenberex.dialmyapp.webview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.auth.TokenStore;
import app.auth.ValueStore;
import app.call.ProfileData;
import app.token.PhoneTokenProvider;
import app.userdata.DeviceIdentity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.DMAController;
import org.fenberex.dialmyapp.api.Interceptor;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.phone.PhoneManager;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.util.ITypedCallback;
import org.fenberex.dialmyapp.util.MobileNetworkUtils;
import org.fenberex.dialmyapp.util.NetworkManager;
import org.fenberex.dialmyapp.util.PrefetchManager;

public class PhonePlugin extends SubscribePlugin {
  public PhoneManager phoneManager;
  public CallbackContext permissionsCallback;

  public TelephonyManager telephonyManager;
  public final CallStateListener stateListener = new CallStateListener();

  /**
   * Keeps two snapshots so that only real changes reach the web layer: handlers write into
   * currentState, and notifyIfChanged copies it into lastState and sends it only when the two
   * differ.
   */
  public class CallStateListener extends PhoneStateListener {
    public final Map<String, Object> currentState = new HashMap<String, Object>();
    public final Map<String, Object> lastState = new HashMap<String, Object>();

    /**
     * Fills currentState without notifying, so the baseline is sent together with the first change
     * that the callbacks report.
     */
    public synchronized void recordInitialState(TelephonyManager tm) {
      currentState.put("callState", tm.getCallState());
      currentState.put("dataConnectionState", tm.getDataState());
      try {
        // Needs READ_PHONE_STATE on some versions; without it the key is simply absent and the
        // other keys are still recorded.
        currentState.put("networkType", getNetworkType(tm));
      } catch (SecurityException e) {
        BaseApplication.logInfo("getNetworkType(init) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
      }
      currentState.put("dataActivity", tm.getDataActivity());
    }

    /**
     * Example: a ringing call puts callState 1 where lastState holds 0, so the maps differ,
     * lastState becomes a copy and one event is sent; a repeat of the same state finds equal maps
     * and sends nothing.
     */
    public final synchronized void notifyIfChanged() {
      if (!currentState.equals(lastState)) {
        lastState.clear();
        lastState.putAll(currentState);

        // Without a subscriber the change is still copied into lastState, so a later subscribe
        // sees it in its first status event.
        if (callbackContext != null) {
          sendEvent(new JSONObject(lastState));
        }
      }
    }

    @Override
    public synchronized void onCallStateChanged(int state, String incomingNumber) {
      currentState.put("callState", state);
      currentState.put("incomingNumber", incomingNumber);
      notifyIfChanged();
    }

    @Override
    public synchronized void onDataConnectionStateChanged(int state, int networkType) {
      currentState.put("dataConnectionState", state);
      currentState.put("networkType", networkType);
      notifyIfChanged();
    }

    @Override
    public synchronized void onDataConnectionStateChanged(int state) {
      currentState.put("dataConnectionState", state);
      notifyIfChanged();
    }

    @Override
    public synchronized void onDataActivity(int direction) {
      currentState.put("dataActivity", direction);
      notifyIfChanged();
    }
  }

  /**
   * Returns NETWORK_TYPE_UNKNOWN for a null manager, getDataNetworkType on API 24 and up, and
   * getNetworkType below that; both calls can throw SecurityException, which each caller catches.
   */
  public final int getNetworkType(TelephonyManager tm) {
    if (tm == null) {
      return TelephonyManager.NETWORK_TYPE_UNKNOWN;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      return tm.getDataNetworkType();
    } else {
      return tm.getNetworkType();
    }

  }

  /**
   * Static and volatile, so the flag is shared by every plugin instance and is set from the
   * prefetch callback thread; it blocks a new playSound while a sound is still being fetched.
   */
  public static volatile Boolean loadingSound = false;
  public MediaPlayer mediaPlayer = null;
  /** Puts back the audio mode and speaker that the playing speaker-mode sound changed; null when none does. */
  public MediaPlayer.OnCompletionListener soundCompletion;
  public PrefetchManager prefetchManager;
  public NetworkManager networkManager;
  /**
   * Static lock taken by playSound, so concurrent playSound calls from any instance are checked
   * and started one at a time.
   */
  public static final Object soundLock = new Object();

  @Override
  public ExecuteResult handleAction(final String action, final CordovaArgs args, final CallbackContext callbackContext, boolean isUI) throws JSONException {
    if ("subscribe".equals(action)) {
      // The stored callback receives both this first status event and every later change sent by
      // stateListener.
      this.callbackContext = callbackContext;
      JSONObject status = new JSONObject();
      try {
        // lastState holds only what has already been sent, so before the first change this "state"
        // object can be empty.
        status.put("state", new JSONObject(stateListener.lastState));
        status.put("info", getPhoneInfo());
      } catch (JSONException ignored) {}
      sendEvent(status);
      return ExecuteResult.ASYNC;
    }
    if ("getPhoneInfo".equals(action)) {
      callbackContext.success(getPhoneInfo());
    } else
    if ("sendSms".equals(action)) {
      // Kept in a field because, without SEND_SMS, the message is sent later from
      // onRequestPermissionResult once request code 127 returns granted.
      pendingArgs = args;
      if(cordova.hasPermission(Manifest.permission.SEND_SMS)) {
        sendSmsMessage(pendingArgs);
      } else {
        String permissions[] = {Manifest.permission.SEND_SMS};
        cordova.requestPermissions(this, SMS_SEND_WRITE_EXT_REQ_CODE, permissions);
      }
    } else
    if ("getLocation".equals(action)) {
      BaseApplication.logInfo("functionality of action " + action + " was deleted");
    }else
    if (action.equals("setCustomInterceptors")) {
      // Expects an array of objects with "phoneNumber" and "intent"; missing keys become empty
      // strings, a repeated number keeps the last entry, and an empty or missing array leaves the
      // interceptors unchanged.
      Map<String, Interceptor> inter = new HashMap<>();
      JSONArray interceptorsArray = args.optJSONArray(0);
      if(interceptorsArray != null && interceptorsArray.length() > 0) {
        for (int i = 0; i < interceptorsArray.length(); i++) {
          JSONObject jsonInterceptor = interceptorsArray.getJSONObject(i);
          inter.put(jsonInterceptor.optString("phoneNumber", ""),
              Interceptor.parse(jsonInterceptor.optString("intent", "")));
        }
        DMAController.setCustomInterceptionNumbers(cordova.getActivity(), inter);
      }
    } else
    if (action.equals("updateEmergencyPhones")) {
      BaseApplication.logInfo("functionality of action " + action + " was deleted");
    }else
    if ("endCall".equals(action)) {
      phoneManager.endCall();
    } else if ("answerCall".equals(action)) {
      phoneManager.answerCall();
    } else if ("callNumber".equals(action)) {
      // On the first pass from execute, UI_SYNC makes PlatformPlugin complete the callback at once
      // and call handleAction again on the UI thread with isUI true, where the call is placed.
      if(!isUI)
        return ExecuteResult.UI_SYNC;
      callNumber(args);
      // WRONG here only means nothing more to do: the callback was already completed by the
      // UI_SYNC pass.
      return ExecuteResult.WRONG;
    } else if ("isInRoaming".equals(action)) {
      boolean ret = networkManager.ifInRoaming();
      callbackContext.success(String.valueOf(ret));
    } else if("hasPermission".equals(action)) {
      String permission = args.optString(0);
      boolean permissionGranted = cordova.hasPermission(permission);
      callbackContext.success(String.valueOf(permissionGranted));
    } else if("getPermissions".equals(action)) {
      // The callback is kept so onRequestPermissionResult can answer "OK" or "NOK" for request
      // code 1121.
      String permissions[] = toStringArray(args.optJSONArray(0));
      this.permissionsCallback = callbackContext;
      cordova.requestPermissions(this, 1121, permissions);
      return ExecuteResult.ASYNC;
    } else if ("playSound".equals(action)) {
      // Arguments: 0 is the sound URL, 1 selects earpiece-or-speaker playback driven by the
      // proximity sensor, and 2 forces a new sound even while one is playing or loading.
      synchronized (soundLock) {
        BaseApplication.logInfo("playSound called, action=" + action);
        if (mediaPlayer != null) {
          boolean forceSound = args.optBoolean(2);
          if ((mediaPlayer.isPlaying() || loadingSound) && !forceSound) {
            BaseApplication.logInfo("playSound called reject, as either mediaPlayer isPlaying or loadingSound, action=" + action);
            return ExecuteResult.SYNC;
          }
        }
        String url = args.optString(0);
        final boolean useSpeaker = args.optBoolean(1);
        // Set before the fetch starts and cleared on every exit of the callback (null data,
        // success, exception, or onError), so a stuck fetch keeps later non-forced calls rejected.
        loadingSound = true;
        if (mediaPlayer != null) {
          // Runs the previous sound's restore step first, so the audio mode and speaker state it
          // saved are put back before the old player is released.
          if (soundCompletion != null) soundCompletion.onCompletion(mediaPlayer);
          mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        // The callback can run after the lock is released; it reads the mediaPlayer field at that
        // time, so it configures whichever player the field holds then.
        prefetchManager.getData(url, new ITypedCallback<InputStream>() {
          @Override
          public void onSucceed(InputStream data) {
            if (data == null) {
              loadingSound = false;
              return;
            }
            try {
              // Playback needs a file descriptor, so the fetched stream has to be a
              // FileInputStream; any other stream type throws here and the catch below clears
              // loadingSound.
              mediaPlayer.setDataSource(((FileInputStream) data).getFD());
              if(useSpeaker){
                final AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
                // The speaker and mode in effect now are captured so the completion listener can
                // restore them after the sound ends or is stopped.
                final boolean oldSpeakerphoneOn = audioManager.isSpeakerphoneOn();
                final int oldMode = audioManager.getMode();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                  mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                      .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL).build());
                } else {
                  // keep deprecated method for compatibility
                  mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }

                // Picks MODE_IN_CALL when a wired or Bluetooth A2DP output is present, otherwise
                // MODE_IN_COMMUNICATION, and starts with the speaker off so the sound begins on
                // the earpiece or headset.
                if (isWiredHeadsetAvailable(audioManager)) {
                  BaseApplication.logInfo("audioManager set MODE_IN_CALL");
                  audioManager.setMode(AudioManager.MODE_IN_CALL);
                } else {
                  BaseApplication.logInfo("audioManager set MODE_IN_COMMUNICATION");
                  audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }
                audioManager.setSpeakerphoneOn(false);

                final SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
                final Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                // Switches output from the proximity sensor: near routes to the earpiece, far
                // routes to the loudspeaker, and the listener stays registered until the
                // completion listener removes it.
                final SensorEventListener sensorEventListener = new SensorEventListener() {
                  //-1 -> undefined, 0 -> near, 1 -> far.
                  public int rangeState = -1;

                  @Override
                  public void onSensorChanged(SensorEvent sensorEvent) {
                    BaseApplication.logInfo("SensorEvent received accuracy=" + sensorEvent.accuracy + " values=" + sensorEvent.values[0]);
                    // While a headset is connected, routing is left as it is, whatever the sensor
                    // reports.
                    if (isWiredHeadsetAvailable(audioManager)) {
                      //do not do anything
                      return;
                    }
                    // Readings below the sensor's maximum range count as near; example: with a 5
                    // cm maximum, a reading of 0 is near and 5 is far.
                    if (sensorEvent.values[0] < proximity.getMaximumRange()) {
                      if (rangeState != 0) {
                        rangeState = 0;
                        BaseApplication.logInfo("SensorEvent range change to near");
                        audioManager.setSpeakerphoneOn(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                          AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                          BaseApplication.logInfo("got AudioDeviceInfo[]=" + audioDevices.length);
                          // On API 31 and up the communication device is also set: the type of the
                          // first reported output device, or the built-in earpiece when none is
                          // reported.
                          if (audioDevices.length > 0) {
                            setCommunicationDevice(application, audioDevices[0].getType());
                          } else {
                            setCommunicationDevice(application, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
                          }
                        }
                      }
                    } else {
                      if (rangeState != 1) {
                        BaseApplication.logInfo("SensorEvent Range changed to far");
                        BaseApplication.logInfo("changing to speaker");
                        rangeState = 1;
                        audioManager.setSpeakerphoneOn(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                          setCommunicationDevice(application, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                        }
                      }

                    }
                  }

                  @Override
                  public void onAccuracyChanged(Sensor sensor, int i) {
                  }
                };
                sensorManager.registerListener(sensorEventListener, proximity, SensorManager.SENSOR_DELAY_FASTEST);

                // Stored in soundCompletion as well, so playSound and stopSound can run the same
                // restore step directly; it clears the field first so it takes effect once per
                // sound.
                mediaPlayer.setOnCompletionListener(soundCompletion = new MediaPlayer.OnCompletionListener() {
                  @Override
                  public void onCompletion(MediaPlayer mediaPlayer) {
                    soundCompletion = null;
                    if (sensorManager != null) {
                      sensorManager.unregisterListener(sensorEventListener);
                    }
                    audioManager.setMode(oldMode);
                    audioManager.setSpeakerphoneOn(oldSpeakerphoneOn);
                    // Only this speaker-mode path closes the fetched stream when playback ends.
                    if (data != null) {
                      try {
                        data.close();
                      } catch (IOException e) {
                        e.printStackTrace();
                      }
                    }
                  }
                });
              }else{
                mediaPlayer.setVolume(1.0f, 1.0f);
              }
              // prepare is synchronous, so a file that cannot be decoded throws here and the catch
              // resets loadingSound without starting playback.
              mediaPlayer.prepare();

              mediaPlayer.setLooping(false);

              mediaPlayer.start();

              loadingSound = false;
            } catch (Exception ex) {
              loadingSound = false;
              ex.printStackTrace();
            }
          }

          @Override
          public void onError(int code, String message) {
            loadingSound = false;
          }
        });
      }
    } else if ("stopSound".equalsIgnoreCase(action)) {
      // Stops without releasing the player; it is released when the next playSound replaces it,
      // and the restore step runs only when a speaker-mode sound set one.
      if (mediaPlayer != null) {
        mediaPlayer.stop();
        if (soundCompletion != null) soundCompletion.onCompletion(mediaPlayer);
      }
      return ExecuteResult.SYNC;
    } else if ("askNotificationPermission".equals(action)) {
      // Arguments in order: the unsubscribe flag, then the dialog header, body and button text,
      // all passed on to PhoneUtils.
      boolean unsubscribe = args.optBoolean(0);
      String header = args.optString(1);
      String body = args.optString(2);
      String btn = args.optString(3);
      PhoneUtils.requestNotificationAccess(phoneManager, cordova.getActivity(), unsubscribe, header, body, btn);
    } else if ("getAuthToken".equals(action)) {
      callbackContext.success(TokenStore.getAuthToken(application));
    } else if ("getAuthTokenExpiration".equals(action)) {
      callbackContext.success("" + TokenStore.getAuthTokenValidity(application));
    } else if ("isAuthTokenExpired".equals(action)) {
      // Passing 0 as the margin asks whether the token is already expired rather than about to
      // expire.
      callbackContext.success("" + TokenStore.isTokenExpiring(application, 0L));
    } else if ("refreshAuthToken".equals(action)) {
      // When a verification store exists, the callback is completed by the token listener after
      // writeValue finishes; otherwise the current validity is returned at once.
      final ValueStore verstore = InjectingRef.getManager(application).getTokenVerification();
      if (verstore != null) {
        TokenStore.setTokenListener(new ITypedCallback<Boolean>() {
          @Override
          public void onSucceed(Boolean success) {
            callbackContext.success();
          }
        });
        verstore.writeValue(application, TokenStore.getAuthToken(application));
      } else {
        callbackContext.success("" + TokenStore.getAuthTokenValidity(application));
      }
      return ExecuteResult.ASYNC;
    } else if ("externalEncryptPhoneNumber".equals(action)) {
      final ValueStore verstore = InjectingRef.getManager(application).getTokenVerification();
      if (verstore != null) {
        // Returns whatever the verification store's readValue gives for the first argument; with
        // no store the callback fails with -1.
        callbackContext.success(verstore.readValue(args.optString(0)));
      } else {
        callbackContext.error(-1);
      }
    } else if ("isMultipleSIMActive".equalsIgnoreCase(action)) {
      // Below API 23 the result is always "false"; otherwise "true" only when more than one
      // call-capable phone account is registered.
      if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
        callbackContext.success("false");
      }else {
        TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getCallCapablePhoneAccounts();
        if (phoneAccountHandles != null && phoneAccountHandles.size() > 1) {
          callbackContext.success("true");
        } else {
          callbackContext.success("false");
        }
      }
    } else if ("getMultipleSIMActive".equalsIgnoreCase(action)) {
      // The "SIMs" key is added only with more than one call-capable account; any exception (such
      // as a missing permission) is logged and the object is returned without it.
      JSONObject simsResult = new JSONObject();
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
        TelecomManager telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getCallCapablePhoneAccounts();
        if (phoneAccountHandles != null && phoneAccountHandles.size() > 1) {
          try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            JSONArray simArray = new JSONArray();
            for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
              JSONObject simInfo = new JSONObject();
              simInfo.put("displayName", subscriptionInfo.getDisplayName());
              // Slot indexes are shifted by one, so the first slot (0) is reported as 1.
              simInfo.put("simSlotIndex", subscriptionInfo.getSimSlotIndex() + 1);
              simArray.put(simInfo);
            }
            simsResult.put("SIMs", simArray);
          } catch (Exception ex) {
            BaseApplication.logInfo("exception during retrieving the SIM card information: " + ex);
          }

        }
      }
      callbackContext.success(simsResult);
    } else {
      // stop processing here
      return ExecuteResult.WRONG;
    }
    return ExecuteResult.SYNC;
  }

  /**
   * Uses API 31 audio calls, so it is only called behind SDK_INT >= S checks; it selects every
   * available communication device whose type equals the given type and logs each result.
   */
  public static void setCommunicationDevice(android.content.Context context,Integer type) {
    AudioManager audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
    List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
    for (AudioDeviceInfo device : devices) {
      if (device.getType() == type) {
        boolean result = audioManager.setCommunicationDevice(device);
        BaseApplication.logInfo("result change to device type "+ type +" = " + result);
      }
    }
  }
  /**
   * Arguments in order: the number, then the whisper, exclude and manual flags, then an integer
   * mode, all passed unchanged to PhoneManager.placeCall.
   */
  public void callNumber(final CordovaArgs args) {
    final String number = args.optString(0);
    final boolean whisper = args.optBoolean(1);
    final boolean exclude = args.optBoolean(2);
    final boolean manual = args.optBoolean(3);
    final int mode = args.optInt(4);

    phoneManager.placeCall(number, whisper, exclude, manual, mode);
  }

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    // super.initialize runs first because it sets application and performs injection, which this
    // class relies on for its fields.
    super.initialize(cordova, webView);
    try {
      // Any failure here, including a missing telephonyManager, is logged and leaves the listener
      // unregistered, so no state events are sent.
      telephonyManager.listen(stateListener,
        PhoneStateListener.LISTEN_CALL_STATE |
          PhoneStateListener.LISTEN_DATA_ACTIVITY |
          PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
          PhoneStateListener.LISTEN_SERVICE_STATE
      );
      stateListener.recordInitialState(telephonyManager);
    } catch (Exception e) {
      BaseApplication.logInfo("Exception in TelephonyManager listener: " + e);
    }
  }

  /**
   * Builds "device", "network", "sim" and "me" sections; a JSONException anywhere stops the build
   * and the sections added so far are returned.
   */
  public final JSONObject getPhoneInfo() {
    TelephonyManager tm = telephonyManager;
    JSONObject info = new JSONObject();
    try {
      ProfileData pd = phoneManager.getSessionCache(false);
      JSONObject device = new JSONObject();
      try {
        // The device id and software version share one try, so missing READ_PHONE_STATE drops both
        // while the rest of the info is still collected.
        String deviceId = DeviceIdentity.getImei(application);
        device.put("id", deviceId);
        device.put("softwareVersion", tm.getDeviceSoftwareVersion());
      } catch (SecurityException e) {
        BaseApplication.logInfo("getDeviceId not possible to call, as READ_PHONE_STATE is not granted, continue without it");
      }
      device.put("number", phoneManager.getDetectedNumber());
      if (application.getConfiguration().shouldDiscoverTelcelPhoneNumberOverWebPage()) {
        String telcelToken = PhoneTokenProvider.getPhoneToken(application);
        device.put("telcelToken", telcelToken);
      }
      Set numbers = pd.phoneNumbers();
      // Uses the first number the session profile holds; with an empty set the value is null,
      // which org.json treats as removing the key.
      device.put("guessNumber", numbers.isEmpty() ? null : numbers.iterator().next());

      info.put("device", device);

      JSONObject network = new JSONObject();
      network.put("countryISO", tm.getNetworkCountryIso());
      network.put("operator", tm.getNetworkOperator());
      network.put("operatorName", tm.getNetworkOperatorName());
      try {
        network.put("type", getNetworkType(tm));
      } catch (SecurityException e) {
        BaseApplication.logInfo("getNetworkType(preparePhoneInfo) not possible to call, as READ_PHONE_STATE is not granted, continue without it");
      }
      network.put("cellId", MobileNetworkUtils.getCellId(application));

      info.put("network", network);

      JSONObject sim = new JSONObject();
      sim.put("countryISO", tm.getSimCountryIso());
      sim.put("operator", tm.getSimOperator());
      sim.put("operatorName", tm.getSimOperatorName());

      info.put("sim", sim);

      info.put("me", pd.toJson(true, application));
    } catch (JSONException ignore) {
    }

    return info;
  }

  /**
   * Request code that onRequestPermissionResult matches to the pending sendSms call;
   * getPermissions uses 1121.
   */
  private static final int SMS_SEND_WRITE_EXT_REQ_CODE = 127;

  public CordovaArgs pendingArgs = null;

  /**
   * Argument 0 is the destination number and argument 1 the message text.
   */
  public final void sendSmsMessage(CordovaArgs args) {
    String phoneNumber = args.optString(0);
    String body = args.optString(1);
    phoneManager.sendSms(phoneNumber, body);
  }

  @Override
  public void onDestroy() {
    try {
      // LISTEN_NONE stops all callbacks to stateListener before the plugin goes away.
      telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
    } catch (Exception e) {
      BaseApplication.logInfo("Exception in TelephonyManager listener: " + e);
    }
    super.onDestroy();
  }


  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    if (requestCode == SMS_SEND_WRITE_EXT_REQ_CODE) {
      // A single denied permission cancels the pending SMS without telling the web layer.
      for (int r : grantResults) {
        if (r == PackageManager.PERMISSION_DENIED) {
          return;
        }
      }
      sendSmsMessage(pendingArgs);
    }
    if (requestCode == 1121) {
      // Any denial reports "NOK" to the getPermissions callback; only when every permission is
      // granted does it receive "OK".
      for (int r : grantResults) {
        if (r == PackageManager.PERMISSION_DENIED) {
          permissionsCallback.error("NOK");
          return;
        }
      }

      permissionsCallback.success("OK");
    }
  }

  @Override
  public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
    // Cordova supplies a fresh callback when the activity is recreated, and the permission answer
    // goes to it instead of the lost one.
    this.permissionsCallback = callbackContext;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Returns null for a null array; other entries are converted with optString, so a number 5
   * becomes "5".
   */
  public static String[] toStringArray(JSONArray arr) {
    if(arr == null) {
      return null;
    }
    String[] ret = new String[arr.length()];
    for(int i = 0; i < ret.length; i++) {
      ret[i] = arr.optString(i);
    }
    return ret;
  }

    /**
     * On API 23 and up, any output of type wired headset, wired headphones or Bluetooth A2DP
     * counts; below that it falls back to isWiredHeadsetOn.
     */
    public static boolean hasWiredHeadset(AudioManager audioManager) {
        boolean audioWiredHeadset = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            android.media.AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            BaseApplication.logInfo("got AudioDeviceInfo[]");
            for (int i = 0; i < audioDevices.length; i++) {
                if (audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || audioDevices[i].getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || audioDevices[i].getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    audioWiredHeadset = true;
                    BaseApplication.logInfo("find wiredHeadset!!!");
                } else {
                    BaseApplication.logInfo("find device type: " + audioDevices[i].getType() + ", id: " + audioDevices[i].getProductName());
                }
            }
        } else {
            BaseApplication.logInfo("BuildVersion<M");
            audioWiredHeadset = audioManager.isWiredHeadsetOn();
        }
        return audioWiredHeadset;
    }

    public static boolean isWiredHeadsetAvailable(AudioManager audioManager) {
        return hasWiredHeadset(audioManager);
    }
}

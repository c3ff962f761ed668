/*
 * Keeps one WebSocket connection to a cloud server, either as the device side (mode 1) or the user
 * side (mode 2). It sends text commands and routes replies and pushed messages to callbacks and
 * observers. Public methods build a JSON argument and call sendCommand, which takes the next
 * cookie, records any ReplyCallback in replyHandlers and queues the text "cmd:cookie{json}" on one
 * work thread; that thread also opens and closes the socket and sends heartbeats. Incoming text
 * and binary frames reach SocketClient, are turned into a JSON header plus optional bytes, and go
 * to handleMessage. handleMessage first tries to match a pending reply by relayid or cookie, and
 * otherwise branches on the "f" field. Reply callbacks are posted to mainHandler, and observer
 * events go through a CloudDispatcher built on that same handler. init must run before any other
 * call, and onDisconnect fails every pending reply with code 100 and a null object.
 */
package com.car.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.framing.Framedata;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.car.cloud.AlarmMessage;
import com.car.cloud.BondRecord;
import com.car.cloud.ConnectReply;
import com.car.cloud.DeviceInfo;
import com.car.control.cloud.CloudEventHub;
import com.car.control.cloud.CloudManager;
import com.media.tool.GpsData;

public class WebSocketUtil {
	/**
	 * What codes handled by WorkHandler. Opening, closing, heartbeats and every socket write pass
	 * through these, so they run one at a time on the work thread.
	 */
	private static final int MSG_HEARTBEAT_TIMER = 1010;
	private static final int MSG_HEARTBEAT_TIMER_TIMEOUT = 1022;
	private static final int MSG_OPEN_WEBSOCKET = 1000;
	private static final int MSG_4CAR_CLOSE_WEBSOCKET = 1003;
	private static final int MSG_4CAR_TEXT_MESSAGE = 1002;
	private static final int MSG_4CAR_BYTES_MESSAGE = 1001;	
	/**
	 * Milliseconds an idle link waits before the next heartbeat. A login reply whose result is 0
	 * replaces it with the server's interval.
	 */
	private long mHeartbeatInterval = 60000;	
	
	/**
	 * Assigned inside the constructor, so it stays null until init runs; getInstance and
	 * getConnState both depend on that.
	 */
	private static WebSocketUtil instance = null;
	public static WebSocketUtil getInstance(){
		return instance;
	}
	
	@SuppressLint("UseSparseArrays")
	private final HashMap<Long, ReplyCallback> replyHandlers = new HashMap<Long, ReplyCallback>();	
	private CloudDispatcher dispatcher;
	/**
	 * 0 is set by onDisconnect, 1 by onOpen, and 2 only after a user-mode login reply whose result
	 * is 0.
	 */
	private int connState = 0;
	
    /**
     * Collects a fragmented message. The first fragment fixes the opcode and later fragments are
     * appended to it. For binary messages, the header is parsed once so that progress can be
     * reported before the last fragment arrives.
     */
    private static final class PendingFrame {
        JSONObject header;
        private Framedata frame;
        public Framedata.Opcode opcode;
        
        public PendingFrame(Framedata frame, Framedata.Opcode opcode){
        	this.frame = frame;
        	this.opcode = opcode;
        }
    }
	
	/**
	 * errCode 100 marks a complete reply; values 0 to 99 come from onFragment as progress for a
	 * binary reply still arriving. onDisconnect also sends 100 with a null object and null data to
	 * every pending callback.
	 */
	public static abstract class ReplyCallback {
		abstract public void onReply(int errCode, JSONObject object, byte[] data);
	}
	
	/**
	 * Registered under a relay command's cookie, while the caller's callback sits under relayid,
	 * which sendCommand makes equal to cookie + 1. A ret of 0 under the cookie leaves the caller's
	 * entry in place for the answer that handleReply routes by relayid.
	 */
	private final class RelayReplyCallback extends ReplyCallback {

		private ReplyCallback mCallback;
		private long cookie;
		public RelayReplyCallback(long ck, ReplyCallback callback) {
			this.cookie = ck;
			this.mCallback = callback;
		}
		
		@Override
		public void onReply(int errCode, JSONObject object, byte[] data) {
            if(object != null && object.optInt("ret", -1) == 0) {
            	//a reply with ret 0 is ignored
            } else {
            	dispatchReply(mCallback, errCode, object, data);
            	// Any other outcome, including the null object from onDisconnect, ends the relay,
            	// so the entry at cookie + 1 is dropped. For example, cookie 8 removes relayid 9,
            	// and the caller is notified once, not twice.
            	removeReplyHandlerById(this.cookie + 1);
            }
		}
	}
		
	/**
	 * The java-websocket client delivers these callbacks on its own threads. Every handler checks
	 * that it is still the current socketClient before touching shared state.
	 */
	class SocketClient extends org.java_websocket.client.WebSocketClient {
		
		private PendingFrame pendingFrame; 
		
		public SocketClient(URI serverURI) {
			super(serverURI);
		}
		@Override
		public void onOpen(org.java_websocket.handshake.ServerHandshake serverHandshake) {
			Log.i("Car_WebSocketUtil", "onOpen:this = " + this);
            // Events from a client that is no longer socketClient are stale: close() is called on that
            // client and the event is ignored without touching state.
            if(this != socketClient) {
            	this.close();
            	return;
            }  
            // A complete text message ends any fragment collection, so a later fragment starts a
            // new PendingFrame.
            pendingFrame = null;
			connState = 1;
			dispatcher.onConnStateChanged(connState);
		}
		
		@Override
		public void onMessage(String message) {
			Log.i("Car_WebSocketUtil", "onMessage : message = " + message + ", this = " + this);
            if(this != socketClient) {
            	this.close();
            	return;
			}
            pendingFrame = null;
			JSONObject jsonObject = null;     
			try{
				jsonObject = new JSONObject(message);
			}catch(JSONException e) {
				Log.w("Car_WebSocketUtil", "onMessage bad json: message = " + message);
				return;
			}
			// A whole text message counts as complete, so it carries errCode 100 and no binary
			// data.
			handleMessage(jsonObject,null, 100);
		}
		@Override
		public void onMessage(ByteBuffer byteBuffer) {
			Log.i("Car_WebSocketUtil", "onMessage : this = " + this);
            if(this != socketClient) {
            	this.close();
            	return;
			}
            pendingFrame = null;
			Log.i("Car_WebSocketUtil", "onMessage bytes");
			handleBinary(byteBuffer);
		}
		
		@Override
		public void onFragment(Framedata frame) {
			Log.i("Car_WebSocketUtil", "onFragment : this = " + this);
            if(this != socketClient) {
            	this.close();
            	return;
			}
            Framedata.Opcode op = frame.getOpcode();
            Log.i("Car_WebSocketUtil", "onFragment, fin=" + frame.isFin() + ",opcode=" + op); 
			// Control frames such as ping or close are not collected. Only data and continuation
			// frames build the pending message.
			if(op == Framedata.Opcode.CONTINUOUS || op == Framedata.Opcode.BINARY || op== Framedata.Opcode.TEXT) {
				if(pendingFrame == null) {
					// The first fragment's opcode decides how the whole message is delivered.
					// CONTINUOUS frames only add to an existing PendingFrame.
					pendingFrame = new PendingFrame(frame, op);
				} else {
					try {
						pendingFrame.frame.append(frame);
					}catch(Exception e) {
						Log.e("Car_WebSocketUtil", "append(frame) error", e);
					}
				}
				
				// On the final fragment, the collected payload goes through the same path as an
				// unfragmented message. Afterwards pendingFrame is cleared so the next message
				// starts fresh.
				if(frame.isFin()) {
					if(pendingFrame.opcode == Framedata.Opcode.BINARY) {
						handleBinary(pendingFrame.frame.getPayloadData());
					} else if(pendingFrame.opcode == Framedata.Opcode.TEXT) {
						// new String uses the platform default charset, which is UTF-8 on Android.
						// onMessage then parses the JSON and calls handleMessage with errCode 100.
						onMessage(new String(pendingFrame.frame.getPayloadData().array()));
					} else {
						Log.e("Car_WebSocketUtil", "mPendingFrame.msgType=" + pendingFrame.opcode + " Error??????");
					}
					pendingFrame = null;
				} else {//not end
					if(pendingFrame.opcode == Framedata.Opcode.BINARY) {
						if(pendingFrame.header == null) {
							// The header is parsed only once per message, from the first bytes
							// collected. It stays null while no zero terminator has arrived, and
							// the next fragment tries again.
							pendingFrame.header = parseBinaryHead(pendingFrame.frame.getPayloadData());
						}
						if(pendingFrame.header != null) {
							int size = pendingFrame.header.optInt("size");
							ByteBuffer left = pendingFrame.frame.getPayloadData();
							if(size == 0) {
								Log.w("Car_WebSocketUtil", "miss size field for fragment data");
								// Without a size in the header, progress is measured against
								// 524288 bytes.
								size = 524288;
							}
							// Example: size 1,000,000 with 250,000 bytes remaining in the
							// collected payload gives 25. The value is capped at 99 so that 100
							// stays reserved for the finished message.
							int progress = (int)(100 * ((double)left.remaining()) / ((double)size));
							if(progress >= 100) progress = 99;
							// The header goes to handleMessage as a progress reply with no data.
							// handleReply looks the callback up without removing it, because the
							// code is below 100.
							handleMessage(pendingFrame.header, null, progress);	
						}	
					}
				}
			}
		}
		@Override
		public void onClose(int code, String reason, boolean remote) {
			Log.i("Car_WebSocketUtil", "onClose code=" + code + ",reason=" + reason + ",remote=" + remote + ", this = " + this);
            // A close from a stale client is only logged, since that client was already replaced
            // or closed.
            if(this == socketClient) {
            	pendingFrame = null;
            	onDisconnect(null);
            }
		}
		
		@Override
		public void onError(Exception ex) {
			Log.w("Car_WebSocketUtil", "onError : this = " + this, ex);
            if(this != socketClient) {
            	this.close();
            	return;
			}
            pendingFrame = null;
            onDisconnect(null);
		}
	};
	
	/**
	 * init must have run, otherwise instance is null.
	 */
	public static int getConnState(){
		return instance.connState;
	}
	
	/**
	 * mainHandler delivers reply callbacks. workThread and workHandler serialize opening, closing,
	 * heartbeats and sending.
	 */
	private  Handler mainHandler;
	private  HandlerThread workThread;
	private  Handler workHandler;
	private Context context;
	private  int mode;  //1 is device side, 2 is user side
	private SocketClient socketClient; 
	/**
	 * Only incremented under the replyHandlers lock, so cookies are unique and increase. A relay
	 * command uses two values in a row.
	 */
	private long lastCookie = 0;
	
	/**
	 * Runs on workThread. Because sendRawMessage is called only from here, socket writes never
	 * overlap.
	 */
	final class WorkHandler extends Handler {
	        WorkHandler(Looper looper) {
	            super(looper);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
				case MSG_OPEN_WEBSOCKET:
	            	String server = (String) msg.obj;
	            	doOpenWebSocket(server);
	            	break;
	            case MSG_4CAR_CLOSE_WEBSOCKET:
	            	onDisconnect(null);
	            	break;
	            case MSG_HEARTBEAT_TIMER:
	            	// The heartbeat is the bare text "k". If the write fails, sendRawMessage has
	            	// already disconnected, so no response timer is set.
	            	if(sendRawMessage("k", null)) {
		            	//schedule response timer
			            workHandler.removeMessages(MSG_HEARTBEAT_TIMER_TIMEOUT);
			            // If no "k" reply cancels this within 10 seconds, the timeout message
			            // closes the connection through onDisconnect.
			            workHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT_TIMER_TIMEOUT, 10*1000);		            	            	
	            	}
	            	break;
	            case MSG_HEARTBEAT_TIMER_TIMEOUT:
		            Log.d("Car_WebSocketUtil", "Get keepalive response timeout, close ws now!");
	            	onDisconnect(null);
	            	break;
	            case MSG_4CAR_BYTES_MESSAGE:
	            	sendRawMessage(null, (byte[])msg.obj);
	            	break;
	            case MSG_4CAR_TEXT_MESSAGE:
	            	sendRawMessage((String)msg.obj, null);
	            	break;
	            default:
	        	break;
	            }
	        }
	}
	/**
	 * Replaces the singleton. It must be called on a thread that has a Looper, because the
	 * constructor creates a Handler bound to that thread.
	 */
	public static void init(Context context, int mode){
		instance = new WebSocketUtil(context, mode);
	}
	
	private  WebSocketUtil(Context ctx, int mode) {
		instance = this;
		// The application context is kept so the object does not hold on to an Activity.
		// Preferences read later use this context.
		context = ctx.getApplicationContext();
		this.mode = mode;
		workThread = new HandlerThread("websocket work");
        workThread.start();
        workHandler = new WorkHandler(workThread.getLooper());
        socketClient = null;
        if(mode == 2) {
        	 // 20 * 1024 * 1024 = 20,971,520 bytes are handed to the GPS data cache. That cache is
        	 // used only on the user side, by getGpsData.
        	 int limitBytes = 20*1024*1024;
        	 GpsDataCache.init(context, limitBytes);
        }
        // The no-argument Handler binds to the calling thread's Looper. That thread is where every
        // dispatchReply callback will run.
        mainHandler = new Handler();
        dispatcher = new CloudDispatcher(mainHandler);
	}
	
	public void addListener(CloudObserver observer){
		dispatcher.addObserver(observer);
	}
	
	public void removeListener(CloudObserver observer){
		dispatcher.removeObserver(observer);
	}

	/**
	 * Only queues the request. doOpenWebSocket runs later on the work thread and ignores it while
	 * a client still exists.
	 */
	public void open(String server){
		final Message msg = workHandler.obtainMessage(MSG_OPEN_WEBSOCKET, server);
		workHandler.sendMessage(msg);
	}
	
	/**
	 * Queued behind any pending sends, so messages already queued are attempted first.
	 */
	public void disconnect() {
		workHandler.sendEmptyMessage(MSG_4CAR_CLOSE_WEBSOCKET);
	}
	
	/**
	 * Sends "userlogin" without a callback. The server's answer carries f = "userlogin" or
	 * "devicelogin" and is handled by handleUserLogin or handleDeviceLogin.
	 */
	public void login(String uid, String nk, String hdimgurl, String versionName){
		String h = nativeGetHash(uid);
		String oldNickName = "";
		String oldheadUrl = "";
       CloudClient client = CloudManager.getCloudClient();
       
       if(client != null) {
           oldNickName = client.getValue("login_nickname");
           oldheadUrl = client.getValue("login_headimgurl");
           if(oldNickName == null) oldNickName = "";
           if(oldheadUrl == null) oldheadUrl = "";
       }
		
       // Nickname and image are sent only when either one differs from the values the CloudClient
       // has stored. With no client, both stored values are "", so any non-empty name counts as
       // changed.
       boolean nicknameChanged = (!oldNickName.equals(nk) || !oldheadUrl.equals(hdimgurl));
       
		long msgidx = 0;
		if(client != null) {
			String oldIndex = client.getValue("msgindex");
			// msgidx is the highest message index saved by handleMsgList. It stays 0 when nothing
			// has been stored.
			if(oldIndex != null) msgidx = Long.parseLong(oldIndex);  
		} 
		JSONObject object = new JSONObject();
		try {
			object.put("uid", uid);
			if(nicknameChanged) {
				object.put("nickname", nk);
				object.put("img", hdimgurl);
			}
			object.put("msgidx", msgidx);
			object.put("h", h);			
			object.put("p", 100);
            object.put("ver", versionName);

			sendCommand("userlogin", object, null);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception:",e); 
		} 
	}

	//uid means sn in user mode
	public void removeBond(String uid, ReplyCallback callback){
		JSONObject object = new JSONObject();
		try {
			if(this.mode == 1)
				object.put("uid", uid);
			else
				object.put("sn", uid);
			
			sendCommand("removebond", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		} 
	}
	public void requestBond(String uid, String name, ReplyCallback callback){
		JSONObject object = new JSONObject();
		try {
			// Locale.US makes the upper-casing independent of the device language. For example, a
			// Turkish locale would otherwise turn "i" into a dotted capital.
			object.put("sn", uid.toUpperCase(Locale.US));
			object.put("uname", name);
			
			sendCommand("requestbond", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		} 		
	}
	
	/**
	 * Sends like sendMsg but without saving the message locally first. It returns the command's
	 * cookie, or -1 if building the JSON threw.
	 */
	public long sendAppointMsg(final AlarmMessage msg, final ReplyCallback callback) {
		JSONObject object = new JSONObject();
		long cookie = -1;
		try {
			CloudClient client = CloudManager.getCloudClient();
			if(client != null) {
				msg.from = client.getSelfId();
			}			
			if(mode == 1) {
				object.put("uid", msg.to);
			} else if(mode == 2) {
				object.put("sn", msg.to);
			}
			object.put("msgtp", msg.type);
			object.put("cont", msg.content);
			object.put("persist", msg.persist);
			// The message is marked as sending before the command is queued. sendMsg later changes
			// the stored state to 0 or -1 when the reply comes back.
			msg.state = 1;
			cookie = sendCommand("sendmsg", object, new ReplyCallback() {
				
				@Override
				public void onReply(int errCode, JSONObject object, byte[] data) {
					int ret = -1;
					if(object != null) {
						ret = object.optInt("ret", -1);
					} 
					if(ret == 0) {
						Log.d("Car_WebSocketUtil", "SendAppointMsg ok:" + msg.content);
					} else {
						Log.d("Car_WebSocketUtil", "SendAppointMsg failed:" + msg.content);
					}
					if(callback != null) {
						dispatchReply(callback, errCode, object, data);
					}
				}
			});
			msg.cookie = cookie;
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e);
		}
		return cookie;
	}
	//uid means sn in user mode
	public long sendMsg(final AlarmMessage msg, final ReplyCallback callback){
		JSONObject object = new JSONObject();
		long cookie = -1;
		try {
			CloudClient client = CloudManager.getCloudClient();
			if(client != null) {
				msg.from = client.getSelfId();
			}			
			if(mode == 1)
				object.put("uid", msg.to);
			else if(mode == 2){
				object.put("sn", msg.to);
			}
			object.put("msgtp", msg.type);
			object.put("cont", msg.content);
			object.put("persist", msg.persist);
			msg.state = 1;
			
			if(client != null) {
				// cachedId ties the reply back to the stored row. The reply handler sets its state
				// to 0 when ret is 0, and to -1 on any other ret, including the null object after
				// a disconnect.
				final long cachedId = client.saveMessage(msg);
				if(cachedId != -1) {
					cookie = sendCommand("sendmsg", object, new ReplyCallback() {
						
						@Override
						public void onReply(int errCode, JSONObject object, byte[] data) {
							int ret = -1;
							if(object != null) {
								ret = object.optInt("ret", -1);
							} 
							if(ret == 0) {
								Log.d("Car_WebSocketUtil", "SendMsg ok:" + msg.content);
								CloudClient client = CloudManager.getCloudClient();
								if(client != null) {
									client.updateMessageState(cachedId, 0);
								}
							} else {
								Log.d("Car_WebSocketUtil", "SendMsg failed:" + msg.content);
								CloudClient client = CloudManager.getCloudClient();
								if(client != null) {
									client.updateMessageState(cachedId, -1);
								}								
							}
							if(callback != null) {
								dispatchReply(callback, errCode, object, data);
							}
						}
					});
					msg.cookie = cookie;
				}
			}
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e);
		}
		return cookie;
	}

	
	/**
	 * Only the user side (mode 2) may call this. The "delete" flag is sent on the same "gpslist"
	 * command that getGpsData uses.
	 */
	public void deleteGpsData(String sn, String day, ReplyCallback callback) {
		if(mode != 2) {
			Log.w("Car_WebSocketUtil", "deleteGpsData is used for user only:" + mode);
		    return;
		}
		JSONObject object = new JSONObject();
		try {
			object.put("sn", sn);
			object.put("day", day);
			object.put("delete", 1);
			object.put("spurl", 1);
			sendCommand("gpslist", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		} 				
	}
	/**
	 * day selects the path. null asks the device for today's data over a relay, "" sends a plain
	 * gpslist with an empty day, and any other day is looked up in the local cache before the
	 * server is asked.
	 */
	public void getGpsData(final String sn, final String day, final ReplyCallback callback) {
		if(mode != 2) {
			Log.w("Car_WebSocketUtil", "getGPSData is used for user only:" + mode);
		    return;
		}
		if(day == null) {
			JSONObject object = new JSONObject();
			try {
				object.put("peer", sn);
				object.put("cmd", "gpslist");
				object.put("arg1", "today");
			
				sendCommand("relay", object, callback);
			} catch (Exception e) {
				Log.e("Car_WebSocketUtil", "Exception", e); 
			} 
		} else if(day.equals("")) {
			JSONObject object = new JSONObject();
			try {
				object.put("sn", sn);
				object.put("day", "");
				sendCommand("gpslist", object, callback);
			} catch (Exception e) {
				Log.e("Car_WebSocketUtil", "Exception", e); 
			} 
		} else {
			// The cache lookup and the remote request run on the work thread instead of the
			// caller's thread.
			post(new Runnable() {
				@Override
				public void run() {
					// The cache key is sn and day joined together. For example, sn "A1" with day
					// "d5" gives "A1d5".
					byte[] data = GpsDataCache.getInstance().get(sn + day);
					if(data != null) {
						Log.d("Car_WebSocketUtil", "find local gps data:" + day + ",len=" + data.length);
						JSONObject object = new JSONObject();
						try {
							object.put("f", "gpslist");
							object.put("sn", sn);
							object.put("day", day); 
							// A cache hit is answered with errCode 100 and a locally built object
							// whose "f" is "gpslist", as if it were a completed server reply.
							dispatchReply(callback, 100, object, data);
						} catch(JSONException e) {
							Log.w("Car_WebSocketUtil", "getGpsData err", e);
						}
					} else {
						Log.d("Car_WebSocketUtil", "ask remote gps data:" + day);
						JSONObject object = new JSONObject();
						try {
							object.put("sn", sn);
							object.put("day", day);
							object.put("spurl", 1);
							sendCommand("gpslist", object, new ReplyCallback() {								
								@Override
								public void onReply(final int errCode, final JSONObject object, final byte[] data) {
									// Only the completed reply (code 100) starts a download.
									// Progress codes below 100 are dropped here, so the caller
									// never sees them.
									if(errCode == 100) {
										(new Thread() {
											@Override
											public void run() {
												if(object != null) {
													String url = object.optString("url");
													// The download runs on a new thread so the work
													// thread is not blocked by HTTP. Only a successful
													// download is cached; otherwise the server's own
													// data is passed on.
													byte[] result = downloadBytes(url);
													if(result != null) {
														GpsDataCache.getInstance().put(sn + day, result);
														dispatchReply(callback, errCode, object, result);
													} else {
														dispatchReply(callback, errCode, object, data);
													}
												} else {
													dispatchReply(callback, errCode, null, null);
												}
											}
										}).start();
									}
								}
							});
						} catch (Exception e) {
							Log.e("Car_WebSocketUtil", "Exception", e);
						} 			
						
					}
				}
			});
		}
	}
	
	/**
	 * Called from the socket thread and the work thread. It fails every pending reply, clears the
	 * current client, and stops the heartbeat timers.
	 */
	private void onDisconnect(Exception err) {
		Iterator<Map.Entry<Long, ReplyCallback>> it;
		Map.Entry<Long, ReplyCallback> entry;
		synchronized(replyHandlers) {
			// The smallest key is taken on each pass, so callbacks are notified in the order their
			// commands were sent.
			while(!replyHandlers.isEmpty()) {
				long min = Long.MAX_VALUE;
				ReplyCallback h = null;
				it = replyHandlers.entrySet().iterator();
				while(it.hasNext()) {
					entry = it.next();
					if(entry.getKey() < min) {
						min = entry.getKey();
						h = entry.getValue();
					}
				}
				Log.d("Car_WebSocketUtil", "socket closed, notify reply:" + min);
				replyHandlers.remove(min);
				// A RelayReplyCallback is called directly, because its onReply posts to the
				// caller's callback and removes cookie + 1 itself. That entry is therefore never
				// notified a second time.
				if(h instanceof RelayReplyCallback) {
					h.onReply(100, null, null);
		    	} else {
		    		dispatchReply(h, 100, null, null);
		    	}
			}
		}
		// Observers get state 0 only when a client existed, so repeated disconnects notify once.
		// The socket and work threads both come here, so the client is taken under a lock.
		SocketClient client;
		synchronized(this) {
			client = socketClient;
			socketClient = null;
		}
		if(client != null) {
			client.close();
	        if(err != null) {  	
	        	Log.w("Car_WebSocketUtil", "close websocket, err:" + err.toString());
	        } else {
	        	Log.w("Car_WebSocketUtil", "close websocket");
	        }
			connState = 0;
			dispatcher.onConnStateChanged(connState);
		}
		// Both timers are cancelled even when no client existed, so a queued heartbeat cannot fire
		// after the link is gone.
		workHandler.removeMessages(MSG_HEARTBEAT_TIMER);
		workHandler.removeMessages(MSG_HEARTBEAT_TIMER_TIMEOUT);
	}
	
	/**
	 * Any outgoing frame postpones the next heartbeat by mHeartbeatInterval ms (60000 until a login
	 * reply sets the server's interval), so "k" is only sent on an idle link.
	 */
	private void scheduleHeartbeat() {
		workHandler.removeMessages(MSG_HEARTBEAT_TIMER);
		workHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT_TIMER, mHeartbeatInterval);
	}
	
	/**
	 * Returns the cookie the reply will carry. For a relay this is the cookie of the
	 * RelayReplyCallback, not the relayid.
	 */
	private long sendCommand(String cmd, JSONObject arg, ReplyCallback callback) {
		long cookie;
		synchronized(replyHandlers) {
			cookie = ++lastCookie;
			if(callback != null) {
				// A relay takes two cookies. For example, with lastCookie 7, the wrapper is
				// registered under 8 and the caller's callback under 9, and "relayid" 9 is added
				// to arg.
				if(cmd.equals("relay")) {
					replyHandlers.put(cookie, new RelayReplyCallback(cookie, callback));
					try {
						long relayId = ++lastCookie;
						arg.put("relayid", relayId);
						replyHandlers.put(relayId, callback);
					} catch (JSONException e) {
					}
				} else {
					replyHandlers.put(cookie, callback);
				}
			}
			// Wire format: command name, a colon, the cookie, then the JSON argument with no
			// separator. For example, bondlist with cookie 5 becomes "bondlist:5{}".
			String msgText = cmd + ":" + cookie + (arg != null ? arg.toString() : "");
			// the login payload carries the auth hash, keep it out of the log
			Log.d("Car_WebSocketUtil", "Send " + (cmd.equals("userlogin") ? cmd + ":" + cookie : msgText));			
			// Queued while still holding the lock, so texts reach the work queue in cookie order.
			Message msg = workHandler.obtainMessage(MSG_4CAR_TEXT_MESSAGE, msgText);
			workHandler.sendMessage(msg);
		}		
		return cookie;
	}
	
	/**
	 * Runs on the download thread started by getGpsData. It returns null on any error or non-200
	 * status.
	 */
	private byte[] downloadBytes(String path) {

		HttpURLConnection conn = null;

		InputStream inputStream = null;

		ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] data = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			
			int code = conn.getResponseCode();

			Log.i("Car_WebSocketUtil","code = " + code);


			if (code == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();
				int total = conn.getContentLength();
				byteArrayOutputStream = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int count = 0;
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					byteArrayOutputStream.write(buffer, 0, len);
					count += len;
				}
				byteArrayOutputStream.flush();
				Log.i("Car_WebSocketUtil", "total = " + total);
				Log.i("Car_WebSocketUtil", "count = " + count);
				// getContentLength returns -1 when the length is unknown, so only responses with a
				// declared length that matches the bytes read produce data.
				if(total == count) data = byteArrayOutputStream.toByteArray();
				else data = null;
				return data;
			}

		} catch (MalformedURLException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			if (conn != null) {

				conn.disconnect();
			}
			try {

				if (inputStream != null) {
					inputStream.close();
				}

				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}

			} catch (IOException e) {

				e.printStackTrace();
			}

		}
		return null;	
	}
	
	/**
	 * Sent without a callback. The answer has f = "bondlist" and is processed by handleBondList.
	 */
	private void requestBondList() {
		JSONObject object = new JSONObject();
		try {
			sendCommand("bondlist", object, null);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e);
		}
	}
	
	/**
	 * Removes one entry by key. The value removed is only logged, never notified.
	 */
	public void removeReplyHandlerById(long cookie) {
		synchronized(replyHandlers) {
			ReplyCallback h = replyHandlers.remove(cookie);
			Log.d("Car_WebSocketUtil", "rm " + cookie + " reply handler=" + h);
		}
	}
	
	/**
	 * Matches by identity. A relay's RelayReplyCallback is a different object from the caller's
	 * callback, so only the relayid entry matches. Returns how many entries were removed.
	 */
	public int removeReplyHandler(ReplyCallback callback) {
		int count = 0;
		Iterator<Map.Entry<Long, ReplyCallback>> it;
		Map.Entry<Long, ReplyCallback> entry;
		synchronized(replyHandlers) {
			it = replyHandlers.entrySet().iterator();
			while(it.hasNext()) {
				entry = it.next();
				if(entry.getValue() == callback) {					
					it.remove();
					count++;
				}
			}
		}
		Log.d("Car_WebSocketUtil", "rm " + callback + " count=" + count);
		return count;
	}

	/**
	 * Sent as a "cmd" command. On the device side, a message with cmd "pickup" is handled by
	 * handleCmd.
	 */
	public void pickup(String whichMachine, ReplyCallback callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("cmd", "pickup");
			object.put("sn", whichMachine);
			
			sendCommand("cmd", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		} 
	}	
	public void sendVoice(String sn, String modelName, String bkphoto, String objkey, ReplyCallback callback) {
		JSONObject object = new JSONObject();
		try {
			object.put("peer", sn);
			object.put("cmd", "voicesent");
			object.put("wakeup", 1);
			object.put("ep", modelName);
			object.put("bk", bkphoto);
			object.put("objkey", objkey);
			sendCommand("relay", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		} 
	}
	
	/**
	 * Returns the relay's cookie, or -1 if building the JSON threw, in which case nothing is sent.
	 */
	public long sendLiveKeep(String sn, ReplyCallback callback){
		JSONObject object = new JSONObject();
		long cookie = -1;
		try {
			object.put("peer", sn);
			object.put("cmd", "livekeep");
			object.put("wakeup", 1);
			
			
		    cookie =  sendCommand("relay", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		} 
		return cookie;
	}
	
	public void sendPreview(String sn, int action, String previewUrl, int camId, ReplyCallback callback){
		JSONObject object = new JSONObject();
		try {
			object.put("peer", sn);
			object.put("cmd", "preview");
			object.put("wakeup", 1);
			object.put("action", action);
			object.put("peerurl", previewUrl);
			object.put("camid", camId);
			
			sendCommand("relay", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		}
	}

	
	public long sendVoiceRecord(String peer, ReplyCallback callback){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject object = new JSONObject();
		long cookie = -1;
		String captureTime = sharedPreferences.getString("key_capture_time", "10");
		try {
			object.put("peer", peer);
			object.put("cmd", "vr");
			object.put("wakeup", 1);
			// length is the stored capture time minus 5; with the default "10" it is 5. A
			// non-numeric preference makes parseInt throw, so nothing is sent and -1 is returned.
			object.put("length", Integer.parseInt(captureTime) - 5);
			object.put("camid", sharedPreferences.getInt("camid", 0));
			cookie = sendCommand("relay", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		}
		
		return cookie;				
	}
		
	public long sendTakePhoto(String tpPeer, ReplyCallback callback) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		JSONObject object = new JSONObject();
		long cookie = -1;
		try {
			object.put("peer", tpPeer);
			object.put("cmd", "tp");
			object.put("wakeup", 1);
			// camid comes from the default preferences and is 0 when unset, the same as in
			// sendVoiceRecord.
			object.put("camid", sharedPreferences.getInt("camid", 0));
			
			cookie = sendCommand("relay", object, callback);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		}
		return cookie;		
	}
	
	/**
	 * on is forwarded as given, with no reply callback.
	 */
	public void subscribeGps(String sn, int on) {
		JSONObject object = new JSONObject();
		try {
			object.put("cmd", "subgps");
		    object.put("sn", sn);
		    object.put("on", on);
		    sendCommand("cmd", object, null);
		} catch (Exception e) {
			Log.e("Car_WebSocketUtil", "Exception", e); 
		}
	}
	
	/**
	 * A new client is created only when none exists. Another open request while one is connecting
	 * or connected is logged and ignored.
	 */
	private void doOpenWebSocket(String server) {
		try {
            if(socketClient == null) {
                Log.i("Car_WebSocketUtil", "doOpenWebSocket:server = " + server);
				socketClient = new SocketClient(new URI(server));
				// The java-websocket connect() returns at once. The outcome arrives later through
				// onOpen, onError or onClose on the client's own thread.
				socketClient.connect();
			}else{
	            Log.w("Car_WebSocketUtil", "OpenWebSocket ignored as exists:" + socketClient);
			}
		}catch(Exception se) {
			// A bad URI or a failed connect clears socketClient through onDisconnect, so a later
			// open can try again.
			onDisconnect(se);
		}
	}
	
	/**
	 * Writes only while socketClient exists and isOpen() is true; otherwise, or on an exception,
	 * onDisconnect runs and false is returned. A successful write postpones the heartbeat.
	 */
	private boolean sendRawMessage(String text, byte[] bytes) {
		Exception error = null;
		try {
			// Runs only on the work thread. A null client, a closed socket or a send exception all
			// lead to onDisconnect.
			if(socketClient != null && socketClient.isOpen()) {
				if(bytes != null)	
					socketClient.send(bytes);
				else 
					socketClient.send(text);
				scheduleHeartbeat();
				return true;
			}
		}catch (Exception e) {
			error = e;
		}
		onDisconnect(error);
		return false;
	}
	
	/**
	 * Returns true when the message was delivered to a pending callback or the object is null.
	 * False sends it on to the "f" dispatch in handleMessage.
	 */
	private boolean handleReply(JSONObject object, byte[] data,int errCode) {
        if (object == null)
            return true;
		String cmd = object.optString("f");
        if (cmd.equals("relay")) {
            long relayid = object.optLong("relayid");
            // In device mode a relay without "ret" is a user's request, not a reply.
            if (relayid != 0 && (mode != 1 || object.has("ret"))) {
            	int cont = object.optInt("cont", 0);
				ReplyCallback h = null;
				synchronized(replyHandlers) {
		            // A relay entry stays registered while progress arrives or "cont" is non-zero.
		            // It is removed only by a complete reply whose "cont" is 0 or missing.
		            if(errCode == 100 && cont == 0)
		                h = replyHandlers.remove(relayid);
		            else
		                h = replyHandlers.get(relayid);
				}
                if ( h != null) {
					dispatchReply(h, errCode, object, data);
                	return true;
                }
            }
        }		
		String cookieStr = object.optString("cookie");
		// A cookie that fails to parse stays 0. No cookie is ever 0, because lastCookie is
		// incremented before use.
		if(cookieStr != null && cookieStr.length() > 0) {
			ReplyCallback h = null;
			long cookie = 0;
			try {
				cookie = Long.parseLong(cookieStr);
			} catch(NumberFormatException e) {
				Log.w("Car_WebSocketUtil", "cookie parse error:" + cookieStr);
			}
			synchronized(replyHandlers) {
				// Progress codes keep the callback registered, and code 100 removes it, so each
				// command's callback sees exactly one completion.
				if(100 == errCode)
					h = replyHandlers.remove(cookie);
				else
					h = replyHandlers.get(cookie);
			}
			if(h != null) {
		        dispatchReply(h, errCode, object, data);                
	            return true;
            }
		}
		return false;
	}
	
	/**
	 * Handles a message list. A missing "ret" counts as success. Every received index is
	 * acknowledged back with "msglist", even for messages that are handled here and not stored.
	 */
	private void handleMsgList(JSONObject object)throws JSONException {
		long maxIdx = 0;
		if((!object.has("ret") ? 0 : object.getInt("ret")) == 0) {
			 ArrayList<AlarmMessage> msgs = new ArrayList<AlarmMessage>();
			 List<Long> msgIds = new ArrayList<Long>();
			 JSONArray list = object.getJSONArray("list");
			 String selfId = "";
             CloudClient client = CloudManager.getCloudClient();
             if(client != null) {
            	 selfId = client.getSelfId();
             }
			 for(int i=0;i<list.length();i++){
				AlarmMessage alarmMessage = AlarmMessage.parse(list.getJSONObject(i), selfId);
				// Ids are collected before any type filtering, so pickup, appointment and notice
				// messages are acknowledged too.
				msgIds.add(alarmMessage.index);
				maxIdx = (maxIdx < alarmMessage.index ? alarmMessage.index : maxIdx);
				 
				if (alarmMessage.type.equals("alarm")) {
					JSONObject alarmObj = new JSONObject(alarmMessage.content);
					if (alarmObj.has("time")) {
						// For alarms, a "time" field inside the content JSON replaces the message
						// time.
						alarmMessage.time = alarmObj.optLong("time");
					}
				} else if(alarmMessage.type.equals("pickup") || alarmMessage.type.equals("appointment")) {
					if(mode == 1) {
					JSONObject cont = new JSONObject(alarmMessage.content);
							double lng = cont.optDouble("lng");
							double lat = cont.optDouble("lat");
							String addr = cont.optString("addr");
							if(alarmMessage.type.equals("pickup"))
								dispatcher.onPickup(lng, lat, addr);
							else
								dispatcher.onAppointment(lng, lat, addr);							
							int gpsi = cont.optInt("gpsi");
							if(gpsi > 0) dispatcher.onGpsIntervalChanged(gpsi);
							// On the device side, pickup and appointment messages are only
							// dispatched, never stored. On the user side they fall through and are
							// stored like other types.
							continue;
					}
			 	} else if(alarmMessage.type.equals("notice")) {
			 		dispatcher.onNotice(alarmMessage.content);	
			 		// Notices go to observers only and are never saved.
			 		continue;
			 	}
				Log.d("Car_WebSocketUtil", alarmMessage.toString());
				msgs.add(alarmMessage);
				if(alarmMessage.type.equals("alarm") || alarmMessage.type.equals("text") ||
				    alarmMessage.type.equals("forum") || alarmMessage.type.equals("system")) {
					Log.d("Car_WebSocketUtil", CloudEventHub.getInstance().notifyMessage(alarmMessage).toString());
				}
			}
			if(client != null)
				client.saveMessages(msgs);
			if(msgIds.size() > 0) {
				JSONObject jo = new JSONObject();
				jo.put("list", new JSONArray(msgIds));
				sendCommand("msglist", jo, null);
			}		
			// onNewMessage fires only when the object has no "ret" field. A list that carries
			// "ret" is saved without per-message events.
			if(msgs.size() > 0 && !object.has("ret")) {
				for(AlarmMessage msg : msgs) {
					dispatcher.onNewMessage(msg);
				}
			}
		}	
        // The highest index becomes "msgindex", which login later sends as msgidx.
        if(maxIdx > 0) {
            CloudClient client = CloudManager.getCloudClient();
            if(client != null)
                client.putValue("msgindex", String.valueOf(maxIdx));
        }
	}
	/**
	 * The device side keeps status-0 records and picks the newest status-1 record for
	 * onBondAccepted. The user side keeps status-0 devices. Both sides store the newest record
	 * time as "bondlist_lasttime".
	 */
	private void handleBondList(JSONObject object) throws JSONException {
		if(mode == 1) {
			if(!object.has("ret") || object.getInt("ret") == 0) {
			 ArrayList<BondRecord> ackList = new ArrayList<BondRecord>(); 
             long last = 0;
             ArrayList<BondRecord> succ = new ArrayList<BondRecord>(); 
			 JSONArray list = object.getJSONArray("list");
			 for(int i=0;i<list.length();i++){
				 BondRecord record = BondRecord.parse(list.getJSONObject(i));				 
				 if(record.status == 0) {
					 succ.add(record);
				 } else if(record.status == 1){
					 ackList.add(record);
				 }
                 if(last < record.time) last = record.time;
			 }
             // If no record has a positive time, the current clock is stored instead. Login
             // compares this value with the server's bondListTime to decide whether to ask for the
             // list again.
             if(last > 0) {
                 CloudClient client = CloudManager.getCloudClient();
                 if(client != null) client.putValue("bondlist_lasttime", String.valueOf(last)); 
             } else {
                 CloudClient client = CloudManager.getCloudClient();
                 if(client != null) client.putValue("bondlist_lasttime", String.valueOf(System.currentTimeMillis())); 
             }
			 ArrayList<BondRecord> cached = new ArrayList<BondRecord>();
             CloudClient client = CloudManager.getCloudClient();
		     if(client != null) cached = client.getBondRecords();
             ArrayList<String> notUpdated = new ArrayList<String>();
             for(BondRecord cr : cached) {
            	 notUpdated.add(cr.uid);
             }
             // Cached bonds missing from the new list are removed. For example, cached uids a, b
             // and c with new list b and d leave a and c to remove.
             for(BondRecord nr: succ) {
            	 if(notUpdated.contains(nr.uid)) {
            		 notUpdated.remove(nr.uid);
            	 }
             }
             if(notUpdated.size() > 0 ) {
            	 for(String id : notUpdated) {
            		 if(client != null) client.removeBond(id);
            	 }
             }
            if(client != null) client.saveBondRecords(succ);
            dispatcher.onBondListChanged(succ);
		    if(ackList.size() > 0) {
           		// The most recent record by time wins; on equal times, the earlier one in the list
           		// is kept.
           		BondRecord recent = ackList.get(0);
           		for(BondRecord r : ackList) {
           		  	 if(r.time > recent.time ) recent = r;
           		}
		     	dispatcher.onBondAccepted(recent);
		    }
		  }
		} else if(mode == 2) {
			// optInt defaults to 0, so a missing "ret" is treated as success here, just as on the
			// device side.
			if(object.optInt("ret") == 0) {
				 long last = 0;
				 ArrayList<DeviceInfo> list = new ArrayList<DeviceInfo>();
				 JSONArray jArray = object.getJSONArray("list");
				 for(int i=0; i<jArray.length(); i++){
					 DeviceInfo info =  DeviceInfo.parse(jArray.getJSONObject(i));
					 if(info.status == 0) {
						 list.add(info);
					 }
	                 if(last < info.time) last = info.time;
				 }
	             CloudClient client = CloudManager.getCloudClient();
	             if(last > 0) {
	                 if(client != null) client.putValue("bondlist_lasttime", String.valueOf(last)); 
	             } else {
	                if(client != null) client.putValue("bondlist_lasttime", String.valueOf(System.currentTimeMillis())); 
	             }
				ArrayList<DeviceInfo> cached = new ArrayList<DeviceInfo>();
					 if(client != null) cached = client.getDeviceInfoList();
			 		ArrayList<String> notUpdated = new ArrayList<String>();
			 		for(DeviceInfo cr : cached) {
			 			notUpdated.add(cr.sn);
			 		}
			 		for(DeviceInfo nr: list) {
			 			if(notUpdated.contains(nr.sn)) {
			 				notUpdated.remove(nr.sn);
			 			}
			 		}
			 		// Removed devices are dropped from both the CloudClient and the CloudEventHub,
			 		// and only when a client exists.
			 		if(notUpdated.size() > 0 ) {
			 			for(String id : notUpdated) {
			 				if(client != null) {
			 					client.removeBond(id);
				     			CloudEventHub.getInstance().removeDevice(id);
			 				}
			 			}
			 		}
				 	if(client != null) client.saveDevices(list);
			    	dispatcher.onDeviceListChanged(list);
			     	// After the list event, each kept device's online flag is reported separately.
			     	Iterator<DeviceInfo> diter = list.iterator();
				 	while(diter.hasNext()) {
				 		DeviceInfo di = diter.next();
				 		dispatcher.onDeviceOnline(di.sn, di.online);
				 	}
				 }
		}
	}
	
	/**
	 * Handles server "cmd" pushes. pickup is acted on only on the device side, a positive gpsi
	 * from pickup or set changes the GPS interval, and logout is forwarded as is.
	 */
	private void handleCmd(JSONObject object) {
		String cmd = object.optString("cmd");
		 if(cmd.equals("pickup")) {
			 if(mode == 1) {
			 	double lng = object.optDouble("lng");
			 	double lat = object.optDouble("lat");
			 	String addr = object.optString("name");
			 	dispatcher.onPickup(lng, lat, addr);
			 	int gpsi = object.optInt("gpsi");
			 	if(gpsi > 0) dispatcher.onGpsIntervalChanged(gpsi);
			 }
		 } else if(cmd.equals("set")) {
			 int gpsi = object.optInt("gpsi");
			 if(gpsi > 0) dispatcher.onGpsIntervalChanged(gpsi);
		 } else if(cmd.equals("logout")) {
			dispatcher.onLogout();
		 }
	}
	
	/**
	 * Only reached when handleReply did not consume the relay. On the device side, a relay without
	 * "ret" is a request; on the user side, only camerachange is handled.
	 */
	private void handleRelay(JSONObject object) throws JSONException {		
		long relayid = object.optLong("relayid");
		if(mode == 1) {
			if(!object.has("ret")) {
				String rcmd = object.optString("cmd");
				String sn = object.optString("peer");
				if(rcmd.equals("tp") && sn.length() > 0 ) {
					// relayid is passed on so the answer to the user can be tied to this request.
					dispatcher.onTakePhoto(sn, relayid);
				} else if(rcmd.equals("vr") && sn.length() > 0 ) {
					dispatcher.onVoiceRecord(sn, relayid);
				} else if(rcmd.equals("gpslist") && sn.length() > 0 ) {
					Log.d("Car_WebSocketUtil", "get today gps data");
	    		    JSONObject jo = new JSONObject();
					jo.put("cmd", "gpslist"); 
					jo.put("peer", sn);
					jo.put("relayid", relayid);
					// The request is rebuilt as "relay" followed by its JSON and passed whole to
					// the observer. relayid is kept so the answer matches.
					dispatcher.onGpsListRequest("relay" + jo.toString());
				}
			}
		} else if(mode == 2 ){
			String cmd = object.optString("cmd");
			if(cmd.equals("camerachange")) {
				dispatcher.onCameraChange(object.toString());
			} else {
				Log.w("Car_WebSocketUtil", "unknown relay command:" + cmd);
			}
		}
	}
	
	/**
	 * On the device side this is the reply to login. On the user side the same "f" reports a
	 * device's online state.
	 */
	private void handleDeviceLogin(JSONObject object) {
		if(mode == 1) {
			ConnectReply reply = ConnectReply.parse(object);
            dispatcher.onLoginReply(reply);
            // A heartbeatInterval of Integer.MAX_VALUE is handled as a suspend reply: no bond list
            // check and no heartbeat.
            if(reply.heartbeatInterval != Integer.MAX_VALUE) {
                //login ack
                long lastTime = 0;
                CloudClient client = CloudManager.getCloudClient();
            	if(client != null) {
                	String last = client.getValue("bondlist_lasttime");
                	if(last != null) lastTime = Long.parseLong(last);
                }
                // The bond list is fetched again only when the server's bondListTime is newer than
                // the stored time. Otherwise the cached records are reported.
                if(lastTime < reply.bondListTime) {
                	requestBondList();
                } else {
                    ArrayList<BondRecord> cached = new ArrayList<BondRecord>();
                    if(client != null) cached = client.getBondRecords();
                    dispatcher.onBondListChanged(cached);
                }
                if(reply.result == 0) {
                    mHeartbeatInterval = reply.heartbeatInterval;
                    Log.i("Car_WebSocketUtil", "mHeartbeatInterval = " + mHeartbeatInterval);
                    scheduleHeartbeat();
                }
            } else {
                Log.i("Car_WebSocketUtil", "Received suspend reply");
            }
		} else {
			// An empty sn is ignored. online defaults to 0 when the field is missing.
			String sn = object.optString("sn");
			int online = object.optInt("online", 0);
			if(sn != null && sn.length() > 0) {
				CloudClient client = CloudManager.getCloudClient();
				if(client != null)
						client.setDeviceOnline(sn, online);
				dispatcher.onDeviceOnline(sn, online);
			}
		}
	}
	
	/**
	 * On the user side this is the reply to login; on the device side the same "f" reports a
	 * user's online state.
	 */
	private void handleUserLogin(JSONObject object) {
		if(mode == 2) {
			ConnectReply reply = ConnectReply.parse(object);
            dispatcher.onLoginReply(reply);
            //login ack
            long lastTime = 0;
            CloudClient client = CloudManager.getCloudClient();
        	if(client != null) {
            	String last = client.getValue("bondlist_lasttime");
            	if(last != null) lastTime = Long.parseLong(last);
            }
            if(lastTime < reply.bondListTime) {
            	requestBondList();
            } else {
                ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
                if(client != null) devices = client.getDeviceInfoList();
                dispatcher.onDeviceListChanged(devices);
            }
            if(reply.result == 0) {
                mHeartbeatInterval = reply.heartbeatInterval;
                Log.i("Car_WebSocketUtil", "mHeartbeatInterval = " + mHeartbeatInterval);
                scheduleHeartbeat();
                // Only a successful login moves the state to 2 and notifies observers.
                connState = 2;
    			dispatcher.onConnStateChanged(connState);
            } else {
                // Any non-zero result closes the connection, and pending replies fail with code
                // 100.
                onDisconnect(null);
            }
		}else {
            String uid = object.optString("uid");
            // Only the value 1 counts as online; a missing field means offline.
            boolean online = object.optInt("online", 0) == 1;
            if(uid != null && uid.length() > 0) {
                dispatcher.onUserOnline(uid, online);
            }
		}
	}
	
	/**
	 * Entry point for every parsed header. Replies come first, then only complete messages
	 * (errCode 100) are routed by "f". Progress for a message no one waits on is dropped.
	 */
	private void handleMessage(JSONObject object, byte[] data, int errCode) {
		 try {
			 if(handleReply(object, data, errCode)) 	{
				 return;
			 }
            if(errCode != 100) {
                return;
            }
			 String cmd = object.getString("f");
			 if(cmd.equals("cmd")) {
				 handleCmd(object);
			 } else if(cmd.equals("relay")) {
				 handleRelay(object);
			 } else if(cmd.equals("devicelogin") ) {
				 handleDeviceLogin(object);
			 }else if (cmd.equals("userlogin")) {
				handleUserLogin(object);
             } else if(cmd.equals("k")) {
            	 // A "k" from the server answers the heartbeat. It moves the next heartbeat later
            	 // and cancels the 10-second timeout.
            	 scheduleHeartbeat();
            	 workHandler.removeMessages(MSG_HEARTBEAT_TIMER_TIMEOUT);
            } else if(cmd.equals("bondlist")) {
            	handleBondList(object);
            } else if(cmd.equals("msglist")) {
            	handleMsgList(object);
            } else if(cmd.equals("ackbond") || cmd.equals("removebond")) {
					//nothing to do
            } else if(cmd.equals("gpshis")) {
					int ret = object.getInt("ret");
					String day = object.optString("day");
					dispatcher.onGpsHistory(day, ret);
            } else if (cmd.equals("curgps")) {
					GpsData gpsData = new GpsData();
					String sn = object.getString("sn");
					gpsData.time = object.getInt("tm");
					int lat = object.getInt("lat");
					int lng = object.getInt("lon");
					// lat and lon are integers in millionths of a degree. For example, 31230000
					// becomes 31.23. Zero values and the two listed values are skipped, so no GPS
					// event is sent for them.
					if(lat != -6000 && lng != -6500 && lat != 0 && lng != 0) {
						gpsData.latitude = lat / 1E6;
						gpsData.longitude = lng / 1E6;
						// "ex" packs status, altitude, direction and speed bits
						int ex = object.getInt("ex");
						// Top two bits 11 select the extended layout; altitude is the same signed
						// 14-bit field as below.
						if((ex & 0xC0000000) == 0xC0000000) {
							gpsData.satellites = GpsData.MODE_NONE;
							// Shifting left by 2 and then arithmetically right by 18 keeps bits 29
							// to 16 as a signed value. For example, ex = 0x00642D3C gives altitude
							// 100, angle 90 (bits 15 to 7) and speed 60 (bits 6 to 0).
							gpsData.altitude = (((ex << 2) & 0xFFFFFFFF) >> 18);
							gpsData.angle = ((ex & 0xFFFF) >>> 7);
							gpsData.speed = (ex & 0x7F);
						}
						else {
							// In this branch the top two bits are 0, 1 or 2, because 3 takes the
							// branch above.
							gpsData.satellites = ex >>> 30;
							gpsData.altitude = (((ex << 2) & 0xFFFFFFFF) >> 18);
							gpsData.angle = ((ex & 0xFFFF) >>> 7);
							gpsData.speed = (ex & 0x7F);

						}
                        Log.i("Car_WebSocketUtil", "GPSData = " + gpsData);
						dispatcher.onGpsData(sn, gpsData);	
					}
			 } else {
                 Log.w("Car_WebSocketUtil", "recv unknown messsage:" + cmd);
			 }
		 } catch (JSONException e) {
			 Log.w("Car_WebSocketUtil", "doParseMessage:" + e.toString());
		 }
	}
	
	
	
	/**
	 * Reads from position 0 up to the first zero byte, turning each byte into one char. The buffer
	 * is left just past that zero, so the caller can read the binary body that follows. Returns
	 * null when there is no zero byte or the text is not JSON.
	 */
	private JSONObject parseBinaryHead(ByteBuffer bytes) {
		((Buffer) bytes).position(0);
        StringBuffer buffer = new StringBuffer();
        byte b;
        boolean headFound = false;
        while(bytes.hasRemaining()){
             b = bytes.get();
             if(b == 0) {
                 headFound = true;
                 break;
             }
             buffer.append((char)b);
        }
        JSONObject object = null;
        if(!headFound) {
        	Log.i("Car_WebSocketUtil", "parseBinaryJson no null-terminted");
        } else {
	        String head = buffer.toString();
	        Log.i("Car_WebSocketUtil", "doParseBinary:head = " + head);
	        try{
			     object = new JSONObject(head);
	        }catch(JSONException e){
	            Log.w("Car_WebSocketUtil", "doParseBinary err:" + e.toString());
	            Log.w("Car_WebSocketUtil", "Not json, unknown head:" + head);
	        }
        }  
        return object;
	}

	/**
	 * For example, the bytes {"f":"x"}, then 0, then ABC give that header and a 3-byte data array
	 * holding ABC. A message whose header cannot be parsed is dropped entirely.
	 */
	private void handleBinary(ByteBuffer bytes) {
        Log.i("Car_WebSocketUtil", "doParseBinary:length = " + bytes.array().length);
		JSONObject object = parseBinaryHead(bytes);
		if(object != null) {
			byte[] data = null;
			if(bytes != null) {
				// The data starts right after the zero terminator, because parseBinaryHead left
				// the position there.
				data = new byte[bytes.remaining()];
				bytes.get(data);
	        }
	        handleMessage(object, data, 100);			
		}		
	}	

	/**
	 * Runs r on the work thread, after every message already queued there.
	 */
	private void post(Runnable r) {
        workHandler.post(r);
    }
	/**
	 * Callbacks always run on mainHandler's thread, never on the socket, work or download thread.
	 */
	private void dispatchReply(final ReplyCallback callback, final int errCode, final JSONObject object, final byte[] data) {
			mainHandler.post(new Runnable() { 
				@Override
				public void run() {
					callback.onReply(errCode, object, data);
				}});
	}

	/**
	 * Produces the "h" value sent by login. It needs the native libraries loaded below.
	 */
	public native String nativeGetHash(String uid);
	
    static {
        // A load failure is only logged. A later nativeGetHash call would then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("MediaToolJNI");
        } catch (Throwable e) {
            Log.e("Car_WebSocketUtil", "Can't load MediaToolJNI library:" + e.toString());
        }
    }
}

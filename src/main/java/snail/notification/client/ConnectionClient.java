/*
 * Keeps a Netty socket connection to a push server and speaks a small little-endian binary
 * protocol over it. connect() builds the bootstrap and pipeline, waits for the connection and
 * starts a heartbeat thread, and once connected the handler resends the stored user registration.
 * Outgoing android Message objects pass through MessageEncoder into frames led by a command byte.
 * Incoming bytes pass through MessageDecoder back into Message objects for MessageClientHandler,
 * which resets the heartbeat counter or broadcasts a notification intent. The channel, bootstrap
 * and heartbeat counter are shared by the caller's thread, the heartbeat thread and Netty's I/O
 * threads, and disconnect() tears down the channel and bootstrap.
 */
package snail.notification.client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.HeapChannelBufferFactory;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;
import org.json.JSONObject;

public class ConnectionClient {

    public ClientBootstrap bootstrap;
    public Channel channel;

    private static final String LOGTAG = LogUtil.makeLogTag(ConnectionClient.class);
    /**
     * Heartbeats sent since the server last echoed one; written by the heartbeat thread and reset
     * by the I/O thread, hence volatile.
     */
    private volatile int heartBeatTimes = 0;

    private Context context;
    private String strHost;
    private int nPort;
    private SharedPreferences sharedPrefs;
    private Thread reconnection;
    
    /**
     * Command bytes that lead each frame: 0x08 marks a registration going out and a push message
     * coming in, and 0x00 marks a heartbeat in both directions.
     */
    private static final int CMD_REGPUSH = 0x08;
    private static final int CMD_HEARTBEAT = 0x00;

    /**
     * Host and port come from the service's preferences, falling back to localhost:5222 when
     * unset. The reconnection thread is created once here and reused by startReconnectionThread.
     */
    public ConnectionClient(NotificationService service) {
        this.context = service;
        this.sharedPrefs = service.getSharedPreferences();
        this.strHost = this.sharedPrefs.getString("XMPP_HOST", "localhost");
        this.nPort = this.sharedPrefs.getInt("XMPP_PORT", 5222);
        this.reconnection = new ReconnectionThread(this);
	}
    
	public void connect() {
        // Connects only if no channel is connected. Each attempt releases the last one and builds a
        // fresh bootstrap with its own thread pools, and disconnect releases them.
        if (channel == null || !channel.isConnected()) {
            disconnect();
            bootstrap = new ClientBootstrap(
                    new NioClientSocketChannelFactory(
                            Executors.newCachedThreadPool(),
                            Executors.newCachedThreadPool()));

            bootstrap.setPipelineFactory(new MessageClientPipelineFactory());
            // Makes the channel allocate little-endian buffers for reads, so the decoder's
            // readShort matches the little-endian lengths the encoder writes.
            bootstrap.setOption("bufferFactory", new HeapChannelBufferFactory(ByteOrder.LITTLE_ENDIAN));

            // Start the connection attempt.
            Log.d(LOGTAG, "Snail_ strHost = " + strHost);
            Log.d(LOGTAG, "Snail_ nPort = " + nPort);
            ChannelFuture future = bootstrap.connect(new InetSocketAddress(strHost, nPort));
            // Blocks the calling thread until the attempt succeeds or fails; on failure the
            // returned channel is unconnected, so channelIsValid is false and no heartbeat starts.
            channel = future.awaitUninterruptibly().getChannel();
            Log.d(LOGTAG, "Snail_ channel IsValid = " + channelIsValid());
            
            // Create the heart beat thread.
            if (channelIsValid()) {
            	Log.d(LOGTAG, "Snail_ channel connect Call createHeartBeat ");
            	createHeartBeat();
            }

        }
    }
    
    /**
     * Each call starts a new thread that loops while channelIsValid holds, so it ends soon after
     * any disconnect.
     */
    public void createHeartBeat() {
		// Each new connection's heartbeat counts from 0.
		heartBeatTimes = 0;
		Thread heartBeatThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(LOGTAG, "Snail_ heartBeatTimes Run ");
				while (channelIsValid()) {
					try {
						// Sleep 30 seconds.
						Thread.sleep(30*1000);

						// With no replies the counter goes from 0 to 4 over four 30-second wakes,
						// each sending one heartbeat, and the fifth wake, about 150 seconds in,
						// disconnects instead.
						if (heartBeatTimes <= 3) {
							Log.d(LOGTAG, "Snail_ heartBeatTimes = " + heartBeatTimes);
							Message msg = new Message();
				        	msg.what = CMD_HEARTBEAT;
				        	msg.obj = CMD_HEARTBEAT;
				        	// Goes through the pipeline, where MessageEncoder turns it into the
				        	// single byte 0x00.
				        	channel.write(msg);
							heartBeatTimes++;
						} else {
							disconnect();
							break;
						}
					} catch (Exception e) {
						// Any failure here, including a channel nulled meanwhile by a disconnect
						// on another thread, disconnects and ends the loop.
						Log.d(LOGTAG, "Snail_ catch    ==== = " + e.getMessage());
						disconnect();
						break;
					}
	        	}
			}
        });
        
		heartBeatThread.start();
	}
    
    /**
     * Closes the channel and waits for the close, then shuts down the bootstrap's thread pools;
     * both fields are nulled so connect() starts fresh. Does nothing when either field is already
     * null.
     */
    public void disconnect()
    {
    	if (channel != null && bootstrap != null) {
            try {
            	channel.close().awaitUninterruptibly();
            	bootstrap.releaseExternalResources();
            } catch (Exception e) {
                e.printStackTrace();
            }

        	channel = null;
        	bootstrap = null;
        }
    }
    
    public boolean channelIsValid() {
    	// The heartbeat loop and sendUserInfo both gate on this, so a half-open or closed channel
    	// stops both.
    	return (channel != null) && channel.isConnected() && channel.isReadable() && channel.isWritable();
    }
    
    public void sendUserInfo(String UserName, String ServerAddress) {
    	if (channelIsValid()) {
            // Store the given user info, or fall back to the stored one.
    		SharedPreferences sharedPrefs = context.getSharedPreferences("snail_client_preferences", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		String strUserName = UserName;
    		String strServerIP = ServerAddress;
    		// An empty name means resend the stored registration; a non-empty one replaces the
    		// stored roleName and serverId first.
    		if (strUserName.equals("")) {
                strUserName = sharedPrefs.getString("roleName","");
                strServerIP = sharedPrefs.getString("serverId","");
    		} else {
    			editor.putString("roleName", UserName);
    			editor.putString("serverId", ServerAddress);
                editor.commit();
    		}
    		
        	Log.d(LOGTAG, "Snail_ sendUserInfo strUserName   ==== = " + strUserName);
        	Log.d(LOGTAG, "Snail_ sendUserInfo strServerIP   ==== = " + strServerIP);
    		
        	// If nothing was ever stored, nothing is sent. quote escapes both values, e.g. ("bob",
        	// "s1") gives {"roleName":"bob","serverId":"s1"}.
        	if (!strUserName.equals("")) {
                String strJSON = "{\"roleName\":" + JSONObject.quote(strUserName) + "," + "\"serverId\":" + JSONObject.quote(strServerIP) + "}";
                Message msg = new Message();
            	msg.what = CMD_REGPUSH;
				msg.obj = strJSON;
				channel.write(msg);
        	}
		}
	}
    
    public void startReconnectionThread() {
        // Locking on the thread object keeps two callers from both passing the isAlive check and
        // calling start twice.
        synchronized (reconnection) {
            if (!reconnection.isAlive()) {
            	reconnection.setName("ConnClient Reconnection Thread");
            	reconnection.start();
            }
        }
    }
    
    
    /**
     * Turns each outgoing Message into one little-endian frame: a heartbeat is the byte 0x00; a
     * registration is 0x08, a 2-byte UUID length, the UUID, a 2-byte JSON length, then the JSON.
     * Any other what yields an empty buffer.
     */
    public class MessageEncoder extends OneToOneEncoder {
    	
        protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        	ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(ByteOrder.LITTLE_ENDIAN, 64);
            Message msgObj = (Message) msg;
            if (msgObj instanceof Message) {
            	Log.d(LOGTAG, "Snail_ MessageEncoder msgObj.what = " + msgObj.what);
            	switch (msgObj.what) {
				case CMD_HEARTBEAT:
					buffer.writeByte(CMD_HEARTBEAT); 
					break;
				case CMD_REGPUSH:
					SharedPreferences sharedPrefs = context.getSharedPreferences("snail_client_preferences", Context.MODE_PRIVATE);
	            	// The value "0" means no id is stored yet; the first registration generates a
	            	// random UUID and persists it, so later registrations reuse the same id.
	            	String strUUID = sharedPrefs.getString("UUID", "0");
					if (strUUID.equals("0")) {
						SharedPreferences.Editor editor = sharedPrefs.edit();
			            // Write the UUID in the preferences.
			            UUID appID = UUID.randomUUID();
			            editor.putString("UUID", appID.toString());
			            editor.commit();
			            strUUID = appID.toString();
	                }
					
					buffer.writeByte(CMD_REGPUSH);
					// Lengths are byte counts of the encoded strings; a 36-character UUID string
					// gives 36, written as 0x24 0x00.
					buffer.writeShort(strUUID.getBytes().length);
					buffer.writeBytes(strUUID.getBytes());
					buffer.writeShort(msgObj.obj.toString().getBytes().length);
					buffer.writeBytes(msgObj.obj.toString().getBytes());
					break;

				default:
					break;
				}
        	}
            Log.d(LOGTAG, "Snail_ MessageEncoder buffer = " + buffer.toString());
            return buffer;
        }   
    }

    /**
     * Cuts one Message per call from the inbound bytes. Returning null tells FrameDecoder to wait
     * for more data, and resetReaderIndex rewinds to the mark so the partial frame is reread once
     * more bytes arrive.
     */
    public class MessageDecoder extends FrameDecoder {
    	@Override
        protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
            if (buffer.readableBytes() < 1) {
                return null;
            }
            buffer.markReaderIndex();
            byte command = buffer.readByte();
            Log.d(LOGTAG, "Snail_ MessageDecoder command = " + command);
    		Message msgRecv = new Message();
    		
    		switch (command) {
			case CMD_HEARTBEAT:
				msgRecv.what = command;
				msgRecv.obj = command;
				break;
			case CMD_REGPUSH:
				if (buffer.readableBytes() < 2) {
					buffer.resetReaderIndex();
					return null;
				}
				// Read little-endian because of the channel's buffer factory: 08 05 00 followed by
				// five payload bytes yields length 5.
				short msgLength = buffer.readShort();
				Log.d(LOGTAG, "APN decoder - msgLength:" + msgLength);
				if (msgLength < 0) {
					// A negative value comes from a 2-byte length above 32767; the exception
					// reaches exceptionCaught, which disconnects.
					throw new CorruptedFrameException("Invalid message length: " + msgLength);
				}
				if (buffer.readableBytes() < msgLength) {
					buffer.resetReaderIndex();
					return null;
				}
				byte[] payloads = new byte[msgLength];
				buffer.readBytes(payloads);
				
				msgRecv.what = command;
				msgRecv.obj = new String(payloads, "UTF-8");
			// An unknown command byte consumes only that byte and returns a Message whose what
			// stays 0, so the handler treats it like a heartbeat.
			default:
				break;
			}
    		
            return msgRecv;
        }
    }

    
    public class MessageClientHandler extends SimpleChannelUpstreamHandler {

        private final Logger logger;

        public MessageClientHandler() {
            logger = Logger.getLogger(MessageClientHandler.class.getName());
        }

        @Override
        public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        	// Assigned here as well because this runs on the I/O thread and may run before
        	// connect() has stored the channel from the future; sendUserInfo needs it to pass
        	// channelIsValid.
        	channel = e.getChannel();
        	// Empty arguments make sendUserInfo resend the stored registration on every connect or
        	// reconnect.
        	sendUserInfo("", "");
        }

        
        
        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        	Message msg = (Message) e.getMessage();
        	Log.d(LOGTAG, "Snail_ APN messageReceived - msg:" + msg.toString());
            if (msg instanceof Message) {
            	Log.d(LOGTAG, "APN messageReceived - msg obj:" + msg.obj);
            	switch (msg.what) {
				// Recv heart beat.
				case CMD_HEARTBEAT:
					// A server heartbeat clears the count of unanswered ones, which keeps the
					// heartbeat thread from disconnecting.
					heartBeatTimes = 0;
					break;
				// Recv PUSH message.
				case CMD_REGPUSH:
					// The decoded UTF-8 payload becomes the notification message; the other extras
					// are fixed values.
					Intent intent = new Intent("snail.notification.client.SHOW_NOTIFICATION");
                    intent.putExtra("NOTIFICATION_ID", "");
                    intent.putExtra("NOTIFICATION_API_KEY", "");
                    intent.putExtra("NOTIFICATION_TITLE", "龙战");
                    intent.putExtra("NOTIFICATION_MESSAGE", msg.obj.toString());
                    intent.putExtra("NOTIFICATION_URI", "");
                    Log.d(LOGTAG, "APN sendBroadcast - msg:" + msg.obj.toString());
                    context.sendBroadcast(intent);
					break;

				default:
					break;
				}
            }
        }
        
        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        	Log.d(LOGTAG, "Snail_U Unexpected exception from downstream :" + e.getCause());
        	// Any pipeline exception drops the connection, off the I/O thread, which can't release
        	// the thread pools. The heartbeat loop then ends because channelIsValid turns false.
        	new Thread(new Runnable() {
        		@Override
        		public void run() {
        			disconnect();
        		}
        	}).start();
        }
    }

    
    public class MessageClientPipelineFactory implements ChannelPipelineFactory {

        private final Logger logger;

        public MessageClientPipelineFactory() {
            super();
            logger = Logger.getLogger(MessageClientHandler.class.getName());
        }

        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();
            // A fresh decoder, encoder and handler per channel, since FrameDecoder keeps that
            // connection's buffered bytes. Inbound data passes decoder then handler; outbound
            // writes pass only the encoder.
            pipeline.addLast("decoder", new MessageDecoder());
            pipeline.addLast("encoder", new MessageEncoder());
            pipeline.addLast("handler", new MessageClientHandler());
            return pipeline;
        }
    }

}

/*
 * Bridges an external H.264 encoder device into WebRTC as a VideoEncoderFactory and a
 * RawH264Provider, reaching it over two ZJConnection sockets. The signal connection carries
 * protobuf commands, such as codec settings and key-frame requests, that the set*CodecParameters
 * methods build and sendMsg frames. The media connection delivers frames to onRevMsg, which splits
 * them by stream id into a resizable main stream and a fixed 320x180 sub stream and pushes
 * start-code-prefixed NAL data to the subscribed RawH264Consumer lists. Subscribe opens both
 * channels, and Unsubscribe closes them once no consumer is left unless keepConnection is set.
 * switchToUseImage and switchBackToCamera toggle a mode in which each media message is answered
 * with a fixed H.264 image instead of the camera data.
 */
package org.webrtc;

import MtxxxApi.Mtxxx;

import android.support.annotation.Nullable;

import com.alrizo.hdmi.IConnectionCallBack;
import com.alrizo.hdmi.ZJConnection;
import com.selbemex.SELBEMEXPreferences;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Vector;

public class MT130HDMIVideoFactory implements VideoEncoderFactory, IConnectionCallBack, RawH264Provider {
	
	/**
	 * Number of header bytes sendMsg counts in front of the payload when it copies the framed
	 * message out of its buffer.
	 */
	private static final int MSG_HEADER_LENGTH=10;
	private static final String TAG = "MT130HDMIVideoFactory";
	// stream ids used by the device for the large and the small stream
	private static final int RT_STREAM_ID_MAIN=0x11000003;
	private static final int RT_STREAM_ID_SUB=0x11000001;
	// command ids of the signal channel
	private static final int CMD_STREAM_CODEC_INFO=17201;
	private static final int CMD_GET_KEYF_REQ=17202;
	/**
	 * Key-frame interval sent for the main stream; the sub stream always uses 5.
	 */
	private final int iframeSeconds=20;
	private int width;
	private int height;
	private int framerate;
	private int bitrate;
	private int profile;
	private boolean use_image_h264;
	private boolean signalReady;
	private boolean main_stream_opened;
	private boolean sub_stream_opened;
	@Nullable private byte[] image_h264_content;
	/**
	 * Main-stream consumers; each entry is cast to RawH264Consumer when frames or resolution
	 * changes are delivered.
	 */
	private Vector m_consumers=new Vector();
	/**
	 * Sub-stream consumers; Subscribe puts every stream id other than MAIN_STREAM here.
	 */
	private Vector s_consumers=new Vector();
	private boolean keepConnection;
	private int total_previews;
	/**
	 * Set by switchBackToCamera so that onRevMsg drops main-stream frames until one starting with
	 * an SPS arrives.
	 */
	private boolean main_need_pause;
	private boolean sub_need_pause;
	
	public MT130HDMIVideoFactory(int width, int height, int framerate, int bitrate,boolean keepConnection) {
	
		this.width=width;
		this.height=height;
		this.framerate=framerate;
		this.bitrate=bitrate;
		this.profile = 100;
		// Non-positive bitrates fall back to 1800, in the same units that setBw receives.
		if (this.bitrate <= 0)
		{
			this.bitrate=1800;
		}
		
		this.use_image_h264=false;
		this.total_previews=0;
		this.main_need_pause = false;
		this.sub_need_pause=false;
		
		this.keepConnection=keepConnection;
		// This runs after all field initializers, including the prefs-based serverIP and ports
		// declared at the end of the class, so those values are already loaded when the
		// connections below are built.
		this.hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(null /* eglContext */, true /* enableIntelVp8Encoder */, 
				true /* enableH264HighProfile */,
				true);
		
		// The connections are only created and initialized here; connecting happens in
		// openChannels.
		signalConn=new ZJConnection(serverIP,signalPort,true);
		signalConn.init();
		dataConn=new ZJConnection(serverIP,mediaPort,false);
		dataConn.init();
		this.mCid=0;
		this.last_sps_big=null;
		this.last_sps_small=null;
		this.last_pps_big=null;
		this.last_sps_small=null;
	}

	public MT130HDMIVideoFactory(int width, int height, int framerate, int bitrate) {
		this (width,  height,  framerate,  bitrate,false);
	}
	@Override
	public void onDisconnect(boolean is_signal_channel) {
		if (is_signal_channel) {
			Logging.w(TAG, "Signal channel is disconnected!");			
			signalReady=false;
		}
		else {
			Logging.w(TAG, "media channel is disconnected!");
			main_stream_opened=false;
			main_stream_opened=false;
		}
	}
	@Override
	public void onConnected(boolean is_signal_channel) {
		if (is_signal_channel) {
			Logging.w(TAG, "Signal channel is ready!");
			signalReady=true;
			// Codec settings sent while the signal channel was down were only logged and skipped,
			// so they are pushed again once it becomes ready.
			setMainStreamCodecParameters();	
			setSubStreamCodecParameters();
		}
		else {
			Logging.w(TAG, "Media channel is ready!");
			main_stream_opened=true;
			main_stream_opened=true;
		}	
	}
	
	@Override
	public int getWidth(byte stream_id)
	{
		// Any id other than MAIN_STREAM reports the fixed sub-stream size that
		// setSubStreamCodecParameters configures.
		if (stream_id==MAIN_STREAM)
			return width;
		else
			return 320;
	}
	@Override
	public int getHeight(byte stream_id)
	{
		if (stream_id==MAIN_STREAM)
			return height;
		else
			return 180;
	}
	/**
	 * Bitrate thresholds used by change_encoder_bitrate to choose a main-stream resolution.
	 */
	final int UT13_RECOMMEND_HIGH_HD_BITRATE=2000;
	final int UT13_RECOMMEND_FULL_HD_BITRATE=10000;
	final int UT13_RECOMMEND_STD_HD_BITRATE=1024;
	final int UT13_RECOMMEND_STD_HD_BITRATE_LOW=768;
	final int UT13_RECOMMEND_SD_BITRATE=512;
	@Override
	public void change_encoder_bitrate(int newbit_rate, byte stream_id)
	{
		boolean changed=false;
		Logging.w(TAG, "change bitrate="+newbit_rate+"  stream_id="+stream_id+" bitrate="+signalReady+" profile="+profile);  
		if (stream_id==MAIN_STREAM) {
			int new_width=1280;
			int new_height=720;
			int new_bitrate=newbit_rate;
			if (newbit_rate>=UT13_RECOMMEND_HIGH_HD_BITRATE)
			{
				new_width=1920;
				new_height=1080;
				if (newbit_rate>=UT13_RECOMMEND_FULL_HD_BITRATE)
					new_bitrate=8192;
				changed=true;
			}
			else
			{
			if (newbit_rate<UT13_RECOMMEND_STD_HD_BITRATE)
			{
				if (newbit_rate<=UT13_RECOMMEND_SD_BITRATE)
				{
					new_bitrate=UT13_RECOMMEND_SD_BITRATE;
					new_width=640;
					new_height=360;
				}
				else
				{
					if (newbit_rate<UT13_RECOMMEND_STD_HD_BITRATE_LOW)
						new_bitrate=UT13_RECOMMEND_STD_HD_BITRATE_LOW;
					new_width=960;
					new_height=540;
				}
				
			}
					
			// Every main-stream request below the high-HD threshold is treated as a change, so
			// codec info is always resent for the main stream.
			changed=true;	
			}
			// Height is copied together with width, so the pair always comes from the same preset.
			if ( new_width!=width)
			{
				width=new_width;
				height=new_height;
			}
			bitrate = new_bitrate;
		}
		if (changed==true)
			setMainStreamCodecParameters();
	}
	/**
	 * Command sequence number; it is incremented before each message, so the first one sent
	 * carries 1.
	 */
	private int mCid;
	/**
	 * Cached SPS/PPS messages per stream, still including their start code; onRevMsg prepends them
	 * to IDR frames.
	 */
	private byte[] last_sps_big;
	private byte[] last_sps_small;
	private byte[] last_pps_big;
	private byte[] last_pps_small;
	
	/**
	 * Frames a command as the serialized msg_base header (command id plus sequence number)
	 * followed by content, and sends it on the signal connection.
	 */
	private void sendMsg(int cmd, byte[] content)
	{
		mCid++;
		byte[] header=null;
		Mtxxx.msg_base message=Mtxxx.msg_base.newBuilder()
				.setCmdid(cmd)
				.setCid(mCid)
				.build();
		header=message.toByteArray();
		ByteBuffer buff=ByteBuffer.allocateDirect(header.length+content.length);
		buff.rewind();
		buff.put(header);

		buff.put(content);

		buff.rewind();
		// The outgoing array is sized from the payload plus MSG_HEADER_LENGTH, not from the actual
		// serialized header length.
		byte[] result = new byte[content.length+MSG_HEADER_LENGTH];
		buff.get(result);
		signalConn.sendMsg(result);
	}
	
	private void setMainStreamCodecParameters() {
		Logging.d(TAG, "begin to set main stream codec parameters, width="+this.width+" height="+this.height+" ready="+signalReady+" profile="+profile);
		// Does nothing but log when the signal channel is not ready; onConnected repeats the call
		// later.
		if (signalReady) {
			Mtxxx.stream_codec_info si=
			    Mtxxx.stream_codec_info.newBuilder()
			    .setHeight(height)
			    .setWidth(width)
			    .setBw(bitrate)
			    .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
			    .setFps(framerate)
			    .setProfile(profile)
			    	.setStreamId(RT_STREAM_ID_MAIN)
			    	.setIframeSecs(this.iframeSeconds)
			    	.build();
			byte[] data=si.toByteArray();
			sendMsg(CMD_STREAM_CODEC_INFO,data);
			// Main consumers are told the new size after the device is asked to change it.
			for (int i=0;i<m_consumers.size();i++)
			{
				RawH264Consumer p=(RawH264Consumer)m_consumers.get(i);
				p.change_resolution(width,height);
			}
		} else
			Logging.w(TAG, "Illeage state, signal channel is not ready!");
	}
	private void setSubStreamCodecParameters() {
		Logging.d(TAG, "begin to set sub stream codec parameters, signal ready="+signalReady);
		if (signalReady) {
			// The sub stream is always requested at 320x180, bandwidth 150 and 20 fps, matching
			// getWidth/getHeight.
			Mtxxx.stream_codec_info si=Mtxxx.stream_codec_info.newBuilder()
			    .setHeight(180)
			    .setWidth(320)
			    .setBw(150)
			    .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
			    .setFps(20)
			    .setProfile(profile)
			    	.setStreamId(RT_STREAM_ID_SUB)
			    	.setIframeSecs(5)
	    			.build();
			byte[] data=si.toByteArray();
			sendMsg(CMD_STREAM_CODEC_INFO,data);
		} else
			Logging.w(TAG, "Illeage state, signal channel is not ready!");
	}

	/**
	 * Resends both streams' settings unchanged except for 5 fps. In image mode each incoming media
	 * message triggers one push of the image, so this also sets how often the image is delivered.
	 */
	private void decreaseFrameRate() {
		Logging.d(TAG, "begin to decrease framerate for image status, signal ready="+signalReady);
		final int decrease_rate=5;
		if (signalReady) 
		{
			{
				Mtxxx.stream_codec_info si=Mtxxx.stream_codec_info.newBuilder()
				    .setHeight(180)
				    .setWidth(320)
				    .setBw(150)
				    .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
				    .setFps(decrease_rate)
				    .setProfile(profile)
				    	.setStreamId(RT_STREAM_ID_SUB)
				    	.setIframeSecs(5)
		    			.build();
				byte[] data=si.toByteArray();
				sendMsg(CMD_STREAM_CODEC_INFO,data);
			}
			{
				Mtxxx.stream_codec_info si=
				    Mtxxx.stream_codec_info.newBuilder()
				    .setHeight(height)
				    .setWidth(width)
				    .setBw(this.bitrate)
				    .setCmdid(Mtxxx.mt_cmdid.v_stream_codec_info)
				    .setFps(decrease_rate)
				    .setProfile(profile)
				    	.setStreamId(RT_STREAM_ID_MAIN)
				    	.setIframeSecs(this.iframeSeconds)
				    	.build();
				byte[] data=si.toByteArray();
				sendMsg(CMD_STREAM_CODEC_INFO,data);
			}
		} else
			Logging.w(TAG, "Illeage state, signal channel is not ready!");
	}


	@Override
	public void change_encoder_resolution(int newwidth, int newheight, byte stream_id)
	{
		// Resolution changes for the sub stream are ignored.
		if (stream_id==MAIN_STREAM)
		{
			this.width=newwidth;
			this.height=newheight;
			setMainStreamCodecParameters();
		}
		
	}
	private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
	private final VideoEncoderFactory hardwareVideoEncoderFactory;
	@Nullable
	@Override
	public VideoEncoder createEncoder(VideoCodecInfo info) {
		
		if (info.issip)
		{
			// Switching to profile 66 here affects every later codec info message, because profile
			// is shared by both streams.
			String s=info.params.get("profile-level-id");
			// anything but a high profile (64xxxx) request falls back to baseline
			if (s!=null && !s.startsWith("64") )
			{
					profile=66;
					Logging.w(TAG, "h264 parameters, force to use base profile...");
			}
		}
		
		Logging.w(TAG, "h264 parameters, PACKETIZATION_MODE="+info.params.get("packetization-mode")+" profile="+info.params.get("profile-level-id"));
		// has_ssrc tags select a device-backed encoder: 1000 or 10000 binds the main stream at
		// framerate+10, and 1001 binds the fixed 320x180 sub stream at 25 fps.
		if (info.params!=null &&
				info.params.get("has_ssrc")!=null &&(info.params.get("has_ssrc").equals("1000") || info.params.get("has_ssrc").equals("10000") ))
		{	
				return new UT12CameraVideoEncoder(info.params,this,MAIN_STREAM, width, height, framerate+10);
		}
		else if (info.params!=null &&
				info.params.get("has_ssrc")!=null && info.params.get("has_ssrc").equals("1001"))
		{
			return new UT12CameraVideoEncoder(info.params,this,SUB_STREAM, 320, 180, 25);
		}
		else
		{
			// Untagged codecs use the stock encoders, preferring hardware with software fallback
			// when both exist.
			final VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
			
			final VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
			if (hardwareEncoder != null && softwareEncoder != null) {
			// Both hardware and software supported, wrap it in a software fallback
			return new VideoEncoderFallback(
			    /* fallback */ softwareEncoder, /* primary */ hardwareEncoder);
				
			}
			if (hardwareEncoder != null) {
				return hardwareEncoder;
			}
			return softwareEncoder;
		}
		
	}
	@Override
	public VideoCodecInfo[] getSupportedCodecs() {
		// The LinkedHashSet keeps software entries first and lists each codec once, as judged by
		// VideoCodecInfo.equals.
		LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<>();
		
		supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
		supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
		
		
		return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
	}
	
	
	  @Override
	  protected void finalize() {
	    dispose();
	  }
	  /**
	   * Closes and nulls both connections and swallows any exception. After this, openChannels and
	   * closeChannels would dereference null.
	   */
	  public void dispose() {
		   try {
			   if (dataConn!=null)
			   {
				   dataConn.close(this);
				   dataConn=null;
			   }
			   if (signalConn!=null)
			   {
				   signalConn.close(this);
				   signalConn=null;
			   }
		   }
		   catch (Exception e) {
		   }
	  }
	  
	  @Override
	  public void requestKeyFrame(boolean realTime) {
		  // Always targets stream 0, the main stream, whatever realTime says.
		  this.requestKeyFrame((byte) 0);
	  }
	  
	@Override
	public void requestKeyFrame(byte stream_id) {
		Logging.w(TAG, "ask keyframe for stream:"+stream_id+" signal ready="+signalReady);
		try {
			// Requests are skipped silently while the signal channel is not ready.
			if (stream_id == MAIN_STREAM && signalReady) {
				Mtxxx.get_keyf_req msg = Mtxxx.get_keyf_req.newBuilder()
						.setCmdid(Mtxxx.mt_cmdid.v_get_keyf_req)
						.addStreamIds(RT_STREAM_ID_MAIN).build();
				byte[] data=msg.toByteArray();
				sendMsg(CMD_GET_KEYF_REQ,data);
			}
			if (stream_id == SUB_STREAM && signalReady) {
				Mtxxx.get_keyf_req msg =  Mtxxx.get_keyf_req.newBuilder()
						.setCmdid(Mtxxx.mt_cmdid.v_get_keyf_req)
						.addStreamIds(RT_STREAM_ID_SUB).build();								
				byte[] data=msg.toByteArray();
				sendMsg(CMD_GET_KEYF_REQ,data);
			}
		} catch (Exception e) {
			Logging.w(TAG, "Somthing is wrong with request keyframe!");
			e.printStackTrace();
		}
	}
	
	/**
	 * Called on every Subscribe. It registers this object for connection events, connects only the
	 * channels not yet ready, and pushes codec settings unless image mode is active.
	 */
	public void openChannels()
	{
		dataConn.setNotifyCallBack(this);
		signalConn.setNotifyCallBack(this);
		if (!signalConn.ready())
			signalConn.connect();
		if (!dataConn.ready())
			dataConn.connect();
		if (!this.use_image_h264) {
			setMainStreamCodecParameters();	
			setSubStreamCodecParameters();
		}
	}
	
	public void closeChannels()
	{
		if (signalConn.ready() )
			signalConn.disconnect();
		if (dataConn.ready() )
			dataConn.disconnect();
	}

	@Override
	public void Subscribe(RawH264Consumer consumer, byte stream_id)
	{
		if (stream_id==MAIN_STREAM)
		{
			// A duplicate subscription is neither added again nor told the resolution, but
			// openChannels still runs.
			if (!m_consumers.contains(consumer))
			{
				m_consumers.add(consumer);
				consumer.change_resolution(width,height);
			}
		}
		else if (!s_consumers.contains(consumer))
		{
			s_consumers.add(consumer);
			consumer.change_resolution(320,180);
		}
		openChannels();
		Logging.w(TAG, "After subscribe streamid:"+stream_id+" large="+m_consumers.size()+" small="+s_consumers.size()+" "+consumer+" "+this);
	}

	@Override
	public void Unsubscribe(RawH264Consumer consumer, byte stream_id)
	{
		if (stream_id==MAIN_STREAM && consumer!=null)
			m_consumers.remove(consumer);
		if (stream_id==SUB_STREAM && consumer!=null)
			s_consumers.remove(consumer);
		// Connections stay open while either list has a consumer or keepConnection is true.
		if (s_consumers.size()==0 && m_consumers.size()==0 && !keepConnection)
			closeChannels();
		Logging.w(TAG, "After unsubscribe streamid:"+stream_id+" large="+m_consumers.size()+" small="+s_consumers.size()+" "+consumer+" "+this);
	}

	@Override
	public void switchToUseImage(byte[] image_h264_content)
	{
		use_image_h264=true;
		// The cached parameter sets are cleared, so after a switch back IDR frames are forwarded
		// bare until a fresh SPS and PPS arrive.
		this.last_sps_big=null;
		this.last_sps_small=null;
		this.last_pps_big=null;
		this.last_pps_small=null;
		Logging.d(TAG, "switch to  image!");
		this.image_h264_content=image_h264_content;
		decreaseFrameRate();
	}

	@Override
	public void switchBackToCamera()
	{
		// drop camera frames until the next key frame arrives
		if (m_consumers.size()>0 && use_image_h264)
			main_need_pause=true;
		if (s_consumers.size()>0 && use_image_h264)
			sub_need_pause=true;
		// Resending the codec settings restores the frame rates lowered by decreaseFrameRate.
		setMainStreamCodecParameters();
		setSubStreamCodecParameters();
		use_image_h264=false;
		Logging.d(TAG, "switch back to  Camera!");
	}

	/**
	 * Reads four bytes as little-endian. For example, bytes 03 00 00 11 give 0x11000003, the main
	 * stream id; a set top bit yields a negative int.
	 */
	private int toUnsignedInt32LittleEndian(byte[] data, int offset)
	{
		int high=(data[offset+3] & 0xff) << 24 | (data[offset+2] & 0xff) << 16 | (data[offset+1] & 0xff) << 8;
		return data[offset] & 0xff | high;
	}

	@Override
	public void onRevMsg(byte[] msg, boolean is_signal_channel)
	{
		// Messages on the signal channel are ignored; only media frames are processed.
		if (is_signal_channel)
			return;
		if (msg==null || msg.length<24)
		{
			Logging.w(TAG, "The message is too short!");
			return;
		}
		int i=0;
		// The stream id sits at offset 8 of the 24-byte media header.
		int stream_id=toUnsignedInt32LittleEndian(msg,8);
		// In image mode the camera payload is discarded and each main or sub message instead
		// delivers the stored image, which must be longer than 10 bytes.
		if (use_image_h264 && image_h264_content!=null && image_h264_content.length>10)
		{
			if (stream_id==RT_STREAM_ID_MAIN)
			{
				for (int j=0;j<m_consumers.size();j++)
					((RawH264Consumer)m_consumers.get(j)).OnH264Nal(image_h264_content);
			}
			if (stream_id==RT_STREAM_ID_SUB)
			{
				for (;i<s_consumers.size();i++)
					((RawH264Consumer)s_consumers.get(i)).OnH264Nal(image_h264_content);
			}
			return;
		}
		byte[] nal;
		// Unknown stream ids leave nal null, so the message falls through without being delivered.
		if (stream_id!=RT_STREAM_ID_MAIN && stream_id!=RT_STREAM_ID_SUB)
		{
			nal=null;
		}
		else
		{
			// 24 byte header, then a 4 byte start code before the nal header
			if (msg.length<29)
			{
				Logging.w(TAG, "The message is too short!");
				return;
			}
			// The NAL header byte follows the 24-byte header and the 4-byte start code; type 6
			// (SEI) is dropped.
			int nal_type=msg[28] & 0x1f;
			if (nal_type==6)
				return;
			int nal_len=msg.length-24;
			// For an IDR frame with cached parameters, the result is SPS, PPS, then the frame; for
			// example, a 14-byte SPS, an 8-byte PPS and a 1000-byte payload give a 1022-byte
			// array.
			if (nal_type==5)
			{
				// prepend the last sps/pps to every idr frame
				if (stream_id==RT_STREAM_ID_MAIN && last_sps_big!=null && last_pps_big!=null)
				{
					nal=new byte[last_sps_big.length+nal_len+last_pps_big.length];
					System.arraycopy(last_sps_big,0,nal,0,last_sps_big.length);
					System.arraycopy(last_pps_big,0,nal,last_sps_big.length,last_pps_big.length);
					System.arraycopy(msg,24,nal,last_sps_big.length+last_pps_big.length,nal_len);
				}
				else if (stream_id==RT_STREAM_ID_SUB && last_sps_small!=null && last_pps_small!=null)
				{
					nal=new byte[last_sps_small.length+nal_len+last_pps_small.length];
					System.arraycopy(last_sps_small,0,nal,0,last_sps_small.length);
					System.arraycopy(last_pps_small,0,nal,last_sps_small.length,last_pps_small.length);
					System.arraycopy(msg,24,nal,last_sps_small.length+last_pps_small.length,nal_len);
				}
				else
				{
					nal=new byte[nal_len];
					System.arraycopy(msg,24,nal,0,nal_len);
				}
			}
			else
			{
				nal=new byte[nal_len];
				System.arraycopy(msg,24,nal,0,nal_len);
			}
			// SPS (type 7) and PPS (type 8) are only cached per stream and never delivered on
			// their own.
			if (nal_type==7)
			{
				if (stream_id==RT_STREAM_ID_MAIN)
					last_sps_big=nal;
				else
					last_sps_small=nal;
				return;
			}
			if (nal_type==8)
			{
				if (stream_id==RT_STREAM_ID_MAIN)
					last_pps_big=nal;
				else
					last_pps_small=nal;
				return;
			}
		}
		if (nal!=null && nal.length>=5)
		{
			if (stream_id==RT_STREAM_ID_MAIN)
			{
				// Byte 4 is the first NAL header after the start code; for a prefixed IDR frame it
				// is the SPS header.
				byte nal_header=nal[4];
				// The post-increment logs the 1st, 101st, 201st and later frames.
				if (total_previews++ % 100 == 0)
				{
					Logging.w(TAG, "total previews="+total_previews+" streamId="+Integer.toHexString(stream_id)+" msg len="+msg.length+" "+this+" large="+m_consumers.size()+" small="+s_consumers.size());
				}
				// While paused, every frame that does not start with an SPS is dropped and
				// triggers another key-frame request. Delivery therefore resumes at the first IDR
				// that has both cached parameter sets in front of it.
				if (main_need_pause)
				{
					int header_type=nal_header & 0x1f;
					Logging.w(TAG, "need pause framerate="+this.framerate+" nal header="+header_type);
					if (header_type!=7)
					{
						requestKeyFrame(MAIN_STREAM);
						return;
					}
					main_need_pause=false;
				}
				for (int j=0;j<m_consumers.size();j++)
					((RawH264Consumer)m_consumers.get(j)).OnH264Nal(nal);
				nal=null;
			}
			if (stream_id==RT_STREAM_ID_SUB)
			{
				byte nal_header=nal[4];
				if (sub_need_pause)
				{
					if ((nal_header & 0x1f)!=7)
					{
						requestKeyFrame(SUB_STREAM);
						return;
					}
					sub_need_pause=false;
				}
				if (s_consumers.size()>0)
				{
					for (;i<s_consumers.size();i++)
						((RawH264Consumer)s_consumers.get(i)).OnH264Nal(nal);
				}
			}
			return;
		}
	}

	@Nullable
	@Override
	public byte[] poll()
	{
		// Frames are pushed to consumers through OnH264Nal, so polling always returns null.
		return null;
	}

	private ZJConnection signalConn;
	private ZJConnection dataConn;
	/**
	 * These initializers run before the constructor body, which uses serverIP and both ports.
	 */
	private final SELBEMEXPreferences prefs=new SELBEMEXPreferences(ContextUtils.getApplicationContext());
	private final String serverIP=prefs.getMt130ServerIP();
	private final int signalPort=prefs.getMt130SignalPort();
	private final int mediaPort=prefs.getMt130MediaPort();
	private final byte MAIN_STREAM=0;
	private final byte SUB_STREAM=1;
}

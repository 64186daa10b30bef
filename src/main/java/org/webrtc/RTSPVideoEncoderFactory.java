/*
 * Creates WebRTC video encoders and, as a RawH264Provider, relays H.264 NAL units from one RTSP
 * connection to subscribed RawH264Consumer objects. The first Subscribe opens the connection with
 * this object as its consumer. OnH264Nal then drops SEI units, holds back the latest SPS and PPS,
 * and prepends them to each IDR slice before handing each remaining NAL to all consumers.
 * switchToUseImage substitutes a fixed H.264 payload for incoming data, and switchBackToCamera
 * withholds camera data until the next SPS.
 */
package org.webrtc;

import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class RTSPVideoEncoderFactory implements VideoEncoderFactory,RTSPConsumer,RawH264Provider {
	static private final String TAG = "RTSPVideoEncoderFactory";
	private final VideoEncoderFactory hardwareVideoEncoderFactory;
	private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
	
	private List<RawH264Consumer> m_consumers = new ArrayList<RawH264Consumer>();
	@Nullable private RTSPConnection conn;
	/**
	 * Latest SPS and PPS NAL units, kept whole with their start codes so they can be prefixed to
	 * IDR slices.
	 */
	private byte[] last_sps_big;
	private byte[] last_pps_big;
	
	private int framerate;

	private String _url;
	
	private boolean use_image_h264;
	@Nullable private byte[] image_h264_content;
	
	private boolean need_pause;
	
	private int sums;
	private int audio_sums;
	private int total_previews;
	
	private int width;
	private int height;
	
	
	public RTSPVideoEncoderFactory(EglBase.Context context,String url,int w,int h,int fps) {
	    this.width=w;
	    this.height=h;
	    this.framerate = fps;
	    this.use_image_h264=false;
	    this.total_previews=0;
	    _url=url;
	    conn = null;
	    need_pause = false;
	    sums=0;
	    audio_sums=0;
	    hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(context, true, true, true);
	    last_sps_big=null;
	    last_pps_big=null;
	}
	
	@Override
	public int getWidth(byte stream_id) {
		return this.width;
	}
	
	@Override
	public int getHeight(byte stream_id) {
		return this.height;
	}
	
	/**
	 * Both recognized has_ssrc values build the same UT12CameraVideoEncoder, fed by this provider,
	 * with the configured frame rate plus 5; any other params fall through to the regular
	 * factories.
	 */
	@Nullable
	@Override
	public VideoEncoder createEncoder(VideoCodecInfo info) {
		if(info.params!=null && info.params.get("has_ssrc")!=null) {
			String ssrc=info.params.get("has_ssrc");
			if(ssrc.equals("1000"))
				return new UT12CameraVideoEncoder(info.params,this,((byte)0),width, height, this.framerate+5);
			else if(ssrc.equals("10000"))
				return new UT12CameraVideoEncoder(info.params,this,((byte)0),width, height, this.framerate+5);

		}
		
		final VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
		final VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
		if (hardwareEncoder != null && softwareEncoder != null) {
			// Both hardware and software supported, wrap it in a software fallback
			return new VideoEncoderFallback(
					softwareEncoder,
					hardwareEncoder);
		} else {
			// Only hardware or software supported
			return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
		}
	}
	
	/**
	 * The LinkedHashSet drops codecs equal to one already added and keeps first-seen order, so
	 * hardware codecs come first and the extra H264 entry is appended only if no equal entry
	 * exists.
	 */
	@Override
	public VideoCodecInfo[] getSupportedCodecs() {
		LinkedHashSet<VideoCodecInfo> supportedCodecInfos = new LinkedHashSet<VideoCodecInfo>();
		supportedCodecInfos.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
		supportedCodecInfos.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
		// add H264 with default params
		supportedCodecInfos.add(new VideoCodecInfo("H264", H264Utils.getDefaultH264Params_0(false)));
		return supportedCodecInfos.toArray(new VideoCodecInfo[supportedCodecInfos.size()]);
	}
	
	@Override
	protected void finalize() {
		stopRTSPConnection();
	}

	private void createRTSPConnection() {
		if(conn==null) {
			conn = new RTSPConnection(_url,this);
			conn.Start();
		}			
	}

	private void stopRTSPConnection() {
		if(conn!=null) {
			conn.Stop();
			conn.Release();
			conn = null;
		}
	}
	/**
	 * The channel is ignored and a consumer already present is not added twice; the connection is
	 * opened on the first call when none exists.
	 */
	@Override
	public void Subscribe(RawH264Consumer consumer, byte channel) {
		// 订阅
		if (!this.m_consumers.contains(consumer)) {
			this.m_consumers.add(consumer);
		}
		if (this.conn==null) {
			//自动为第一次订阅连接
			createRTSPConnection();
		}
		if (conn==null) return;
	}
	
	@Override
	public void Unsubscribe(RawH264Consumer consumer, byte channel) {
		// 退订
		if (consumer!=null) {
			this.m_consumers.remove(consumer);
		}
	}
	
	@Override
	public void switchToUseImage(byte[] image_h264_content) {
		Logging.w(TAG, "switch to use image !");
		this.use_image_h264 = true;
		this.image_h264_content = image_h264_content;
	}
	
	@Override
	public void switchBackToCamera() {
		if(this.use_image_h264) {
			//返回摄像头数据，需要等待关键帧
			this.need_pause = true;
		}			
		this.use_image_h264 = false;
		Logging.w(TAG, "switch back to camera:"+this.need_pause);
	}
	
	@Override public void OnAudioData(byte[] nal){
		if(this.audio_sums++%200==0) {
			if(nal!=null) {
				Logging.w(TAG, "total audio pcms="+this.audio_sums+" size="+nal.length);    		
			}
		}   	    	
    }
	

	/**
	 * While the image is active, each incoming NAL is replaced by the same image payload, so the
	 * image reaches consumers at the RTSP stream's pace; an image of ten bytes or fewer is
	 * ignored.
	 */
	@Override public void OnH264Nal(byte[] nal){
		if(this.use_image_h264 && this.image_h264_content!=null 
				&& this.image_h264_content.length>10) {
			//用图片替换
			for(int i=0;i<this.m_consumers.size();i++) {
				this.m_consumers.get(i).OnH264Nal(image_h264_content);
			}
			return ;
		}
		// While paused, anything but an SPS is dropped, including a null or short NAL. The SPS
		// that ends the pause is then stored by the code below.
		if(this.need_pause) {
			//等待关键帧出现
			int type = (nal!=null && nal.length>=5) ? (nal[4] & 0x1f) : -1;
			if(type!=7) {
				//不是关键帧
				requestKeyFrame((byte)-1);
				return ;
			}
			else {
				this.need_pause = false;
			}
		}
		// With no consumers nothing is forwarded, and SPS and PPS are not stored either.
		if(m_consumers.size()>0 && nal!=null && nal.length>=5) {
			
			int type = (nal[4] & 0x1f);
			if(type==6) {
				//drop
				return ;
			}
			if(type==7) {
				//SPS data
				this.last_sps_big=nal;
				return ;
			}
			if(type==8) {
				//PPS data
				this.last_pps_big=nal; 		
				return ;
			}			
			// For example, a 20-byte SPS, an 8-byte PPS and a 5000-byte IDR slice give a 5028-byte
			// array, with the PPS at offset 20 and the slice at 28. An IDR slice seen before both
			// SPS and PPS is forwarded unchanged.
			if(type==5 && this.last_sps_big!=null && this.last_pps_big!=null) {
				//extend I frame by head
				byte[] new_nal=new byte[nal.length+this.last_sps_big.length+this.last_pps_big.length];
				System.arraycopy(this.last_sps_big, 0, new_nal, 0, this.last_sps_big.length);
				System.arraycopy(this.last_pps_big, 0, new_nal, this.last_sps_big.length, this.last_pps_big.length);
				System.arraycopy(nal, 0, new_nal, this.last_sps_big.length+this.last_pps_big.length, nal.length);
				nal=new_nal;
			}    		
			for(int i=0;i<m_consumers.size();i++){
				m_consumers.get(i).OnH264Nal(nal);
			}

		}

		if(this.sums++%200==0) {
			if(nal!=null)
				Logging.w(TAG, "total previews="+this.sums+" settings framerate="+this.framerate+" size="+nal.length);    		
		}

	}

	/**
	 * Always returns null; data reaches consumers only through OnH264Nal.
	 */
	@Nullable
	@Override public byte[] poll(){
		return null;
	}

	@Override public void requestKeyFrame(byte stream_id){
	}

	@Override public void change_encoder_bitrate(int bitrate,byte channel) {
	}

	@Override public void change_encoder_resolution(int w,int h,byte channel) {
	}
}

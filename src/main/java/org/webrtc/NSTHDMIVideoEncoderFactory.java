/*
 * Serves as both a video encoder factory and a source of raw H.264 NAL units from an HDMI capture
 * client. The first consumer to subscribe starts the HDMI controller and client thread, and
 * removing the last consumer stops them. videoCallBack, registered as the HDMIClient listener,
 * forwards each NAL to every consumer. While use_image_h264 is set it sends a stored still-image
 * bitstream instead, and after switching back it drops NALs until a key frame arrives.
 * createEncoder returns a camera encoder bound to this source for two has_ssrc values, and a
 * hardware/software encoder otherwise.
 */
package org.webrtc;

import android.support.annotation.Nullable;

import com.potevio.decodercapatest.hdmi.HDMIClient;
import com.potevio.decodercapatest.hdmi.HDMIVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class NSTHDMIVideoEncoderFactory implements VideoEncoderFactory, RawH264Provider,HDMIVideoListener {

	private static final String TAG="NSTHDMIVideoEncoderFactory";
	private static final int camera_id=1;
	private static final int h264_gop=20;
	public static final String TMPCFG="tmpcfg";
	public static final String PROFILE="profile";
	public static final String BITRATE="bitrate";
	public static final String RESOLUTION="resolution";
	public static final String FRAMERATE="framerate";
	public static final String GOP="gop";
	public static final String RCMODE="rcmode";
	public static final String CMDTYPE="cmdtype";
	public static final String CMDID="cmdid";
	public static final String CMDID_DEFAULT_CONFIG_ID="0";
	public static final String REQUESTIDR="requestidr";
	private final VideoEncoderFactory hardwareVideoEncoderFactory;
	private final VideoEncoderFactory softwareVideoEncoderFactory = new SoftwareVideoEncoderFactory();
	private final String mimeType="video/avc";
	private List<RawH264Consumer> m_consumers;
	private int width;
	private int height;
	private int framerate;
	private int bitrate;
	private final String mDeviceName;
	@Nullable
	private HDMIClient mCamera;
	private final NSTHDMIControl hdmi_controller;
	private boolean use_image_h264;
	private boolean scheduled;
	private boolean need_pause;
	private int idxs;
	@Nullable
	private byte[] image_h264_content;
	private boolean stopped;
	private int sums;
	// The factory that last took over the static HDMI client.
	@Nullable
	private static NSTHDMIVideoEncoderFactory owner;

	/** Constructs a new encoder factory. */
	public NSTHDMIVideoEncoderFactory(EglBase.Context sharedContext, String deviceName,IHdmiInterface execHDMI, int width, int height, int framerate, int bitrate) {
		m_consumers = new ArrayList<RawH264Consumer>();
		this.width = width;
		this.height = height;
		this.framerate = framerate;
		this.bitrate = bitrate;
		// A non-positive bitrate is replaced by 1800 before it reaches startControl.
		if (bitrate <= 0) {
			this.bitrate = 1800;
		}
		this.mDeviceName = deviceName;
		this.mCamera = new HDMIClient();
		// The listener and the started flag are static on HDMIClient, so each new factory takes
		// them over from any earlier one and marks the client stopped.
		HDMIClient.setHDMIVideoListener(this);
		owner = this;
		HDMIClient.started = false;
		hardwareVideoEncoderFactory = new HardwareVideoEncoderFactory(sharedContext, true, true, false);
		use_image_h264 = false;
		need_pause = false;
		scheduled = false;
		idxs = 0;
		this.sums=0;
		this.stopped=false;
		this.hdmi_controller=new NSTHDMIControl(execHDMI,deviceName);
	}
	@Override
	public int getWidth(byte stream_id) {return this.width;}
	@Override
	public int getHeight(byte stream_id) {return this.height;}
	@Override
	public void switchToUseImage(final byte[] h264_content) {
		// Later callbacks send these bytes instead of camera NALs; content shorter than 10 bytes
		// is ignored, and camera NALs keep flowing.
		use_image_h264 = true;
		image_h264_content = h264_content;
	}

	@Override
	public void switchBackToCamera() {
		// need_pause makes videoCallBack drop non-key NALs and request a key frame until one
		// arrives.
		need_pause = true;
		use_image_h264 = false;
	}
	@Override
	public void change_encoder_bitrate(final int bitrate_kbps,byte stream_id) {
		this.hdmi_controller.change_encoder_bitrate(bitrate_kbps);
	}

	@Override
	public void change_encoder_resolution(final int width, final int height,byte stream_id) {
		this.hdmi_controller.change_encoder_resolution(width, height);
		this.width=width;
		this.height=height;
		for (int i = 0; i < m_consumers.size(); i++) {
			m_consumers.get(i).change_resolution(width, height);
		}
	}


	private boolean camera_opened() {
		// The open state is the static HDMIClient.started flag, which every factory shares.
		return mCamera != null && HDMIClient.started;
	}

	@Override
	public void requestKeyFrame(byte stream_id) {
		if (camera_opened()) {
				this.hdmi_controller.requestKeyFrame();
		}
	}

	@Override
	public void Subscribe(RawH264Consumer consumer,byte stream_id) {
		// A consumer that is already subscribed is not added twice.
		if (!m_consumers.contains(consumer))
			m_consumers.add(consumer);
		if (!camera_opened()) {
				this.open_camera_encoder();
		}
	}

	@Override
	public void Unsubscribe(RawH264Consumer consumer,byte stream_id) {
		if (consumer != null)
			m_consumers.remove(consumer);
		// Passing null still closes the encoder when no consumers remain.
		if (m_consumers.size() == 0) {
			this.close_camera_encoder();
		}
	}

	@Override
	protected void finalize() {
		// An older factory leaves the client alone: a newer one has taken it over.
		if (owner == this)
			this.dispose();
	}

	public void dispose() {
		this.close_camera_encoder();
	}

	@Override
	public void videoCallBack(final byte[] h264_nal, int nal_type) {
		// The image bitstream is sent once per camera callback, so it repeats at the callback rate
		// even when the camera NAL itself is too short to use.
		if (use_image_h264&&image_h264_content!=null&&image_h264_content.length>=10) {
				if (m_consumers.size() > 0) {
					for (int i = 0; i < m_consumers.size(); i++) {
						m_consumers.get(i).OnH264Nal(image_h264_content);
					}
				}
				return;
		}
		if (!this.camera_opened()) {
			return;
		}
		try {
			// The type is read from byte 4, after a 4-byte Annex B start code: 00 00 00 01 65
			// gives 0x65 & 0x1F = 5.
			if (h264_nal.length < 5) {
				return;
			}

			// after switching back, drop NALs until an IDR/SPS/PPS arrives
			if (need_pause) {
				final int type = (h264_nal[4] & 0x1F);
				if (type != 5 && type != 7 && type != 8) {
					// Each dropped NAL requests another key frame.
					this.requestKeyFrame((byte) 0);
					return;
				}
				need_pause = false;
			}

			if (h264_nal != null && h264_nal.length >= 5 && m_consumers.size() > 0) {
					// The first NAL and every hundredth one after it are logged.
					if(sums++%100==0)
					Logging.w(TAG, "got h264 nals type=" + (h264_nal[4] & 0x1F) + " header=" + h264_nal[0] + " " + h264_nal[1] + " " + h264_nal[2]);
					for (int i = 0; i < m_consumers.size(); i++) {
						m_consumers.get(i).OnH264Nal(h264_nal);
					}
			}
		} catch (Exception e) {
			Logging.e(TAG, "NST HDMI failed to get H264 data!", e);
		}
	}
	@Nullable
	@Override
	public VideoEncoder createEncoder(final VideoCodecInfo info) {

		// has_ssrc values of 1000 or 10000 select a camera encoder fed by this factory, with the
		// framerate raised by 2.
		if(info.params!=null&&info.params.get("has_ssrc")!=null&&(info.params.get("has_ssrc").equals("1000")||info.params.get("has_ssrc").equals("10000")))
		{
			return new UT12CameraVideoEncoder(info.params,this,(byte) camera_id,width, height, framerate+2);
		}
		final VideoEncoder softwareEncoder = softwareVideoEncoderFactory.createEncoder(info);
		final VideoEncoder hardwareEncoder = hardwareVideoEncoderFactory.createEncoder(info);
		if (hardwareEncoder != null && softwareEncoder != null) {
			// Both hardware and software supported, wrap it in a software
			// fallback
			return new VideoEncoderFallback(softwareEncoder, hardwareEncoder);
		} else {
			// Otherwise return whichever encoder is available, possibly null
			return hardwareEncoder != null ? hardwareEncoder : softwareEncoder;
		}
	}

	@Override
	public VideoCodecInfo[] getSupportedCodecs() {
		LinkedHashSet<VideoCodecInfo> sets=new LinkedHashSet<VideoCodecInfo>();
		sets.addAll(Arrays.asList(softwareVideoEncoderFactory.getSupportedCodecs()));
		sets.addAll(Arrays.asList(hardwareVideoEncoderFactory.getSupportedCodecs()));
		return sets.toArray(new VideoCodecInfo[sets.size()]);
	}


	public void close_camera_encoder() {
		try{
			// Nothing is stopped when the shared flag already shows the client stopped; exceptions
			// are logged, not thrown.
			if (this.camera_opened()) {
				HDMIClient.stopHdmi();
				this.hdmi_controller.stopControl();
				Logging.d(TAG, "NST HDMI H264 encoder released finally!");
			}
		}catch(Exception e)
		{
			Logging.e(TAG,"NST camera release failed!", e);
		}
	}

	private void open_camera_encoder() {
		if (mCamera != null) {
			if (!this.camera_opened()) {
				try {
					// The controller is configured with the current size, bitrate and framerate
					// before the client thread starts. Any exception leaves started false, so a
					// later Subscribe tries again.
					this.hdmi_controller.startControl(width, height, bitrate, framerate);
					HDMIClient.startHdmiThread(mDeviceName);
					HDMIClient.started = true;
				} catch (Exception e) {
					HDMIClient.started = false;
					Logging.e(TAG, "NST HDMI H264 encoder open failed!", e);
				}
				if (this.camera_opened())
					Logging.w(TAG, "NST HDMI H264 encoder open succeeded!");
			}
		}
	}
	@Nullable
	@Override
	public byte[] poll() {
		// Data is pushed to consumers, so polling always yields null.
		return null;
	}

}

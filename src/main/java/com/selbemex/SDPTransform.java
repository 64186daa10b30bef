/*
 * Rewrites SDP offer and answer text with regexes and CRLF line splitting. It narrows and
 * renumbers video codecs to fixed payload types, reorders codecs, and rewrites or inserts SSRC
 * groups with fixed SSRC values. It also adjusts bandwidth and payload-111 fmtp lines, and strips
 * BUNDLE, 3gpp orientation and transport-cc lines. supportVideoCodecs parses codec names and
 * stores H264 profile-level-ids in static fields, which updatePayload later reads when writing
 * H264 fmtp lines, so the codec list must come from supportVideoCodecs on the same SDP first. A
 * static RTX switch, set through setRTXStatus, is read by both payload-rewriting methods, and most
 * methods rejoin lines with CRLF plus a trailing CRLF.
 */
package com.selbemex;

import com.selbemex.entities.Roster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the flags and H264 ids below are shared by all callers in the
 * process.
 */
public class SDPTransform {
    private static final String TAG="SDPTransform";
    public static final String  CODEC_H264_BASE="H264_BASE";
    public static final String  CODEC_H264_BASE0="H264_BASE0";
    public static final String  CODEC_H264_PROFILE="H264_PROFILE";
    public static final String  CODEC_VP9="VP9";
    public static final String  CODEC_VP8="VP8";
    /**
     * Whitelist that supportVideoCodecs filters with retainAll; the order here does not set output
     * order, because retainAll keeps the order of the list being filtered.
     */
    private static final List<String> SUPPORT_VIDEO_CODECS = new ArrayList<String>() {{
        add(CODEC_H264_PROFILE);
        add(CODEC_H264_BASE);
        add(CODEC_H264_BASE0);
        add(CODEC_VP8);
        add(CODEC_VP9);
    }};

    /**
     * Fixed payload numbers written into every rebuilt offer, whatever numbers the input used;
     * each *_RTX value is tied to its primary through the apt= fmtp line in the matching *_SDP_RTX
     * string.
     */
    private static final int H264_BASE=100;
    private static final int H264_PROFILE=99;
    private static final int VP9=98;
    private static final int VP8=96;
    private static final int RED=106;
    private static final int H264_BASE_RTX=110;
    private static final int H264_PROFILE_RTX=111;
    private static final int VP9_RTX=108;
    private static final int VP8_RTX=107;
    private static final int ULPFEC=124;
    private static final int RED_RTX=109;
    private static final int H264_BASE0=101;
    private static final int H264_BASE0_RTX=102;

    /**
     * Written by supportVideoCodecs and read by updatePayload through H264SDP; each holds the last
     * 42xxxx or 64xxxx value seen, so a later SDP overwrites an earlier one.
     */
    private static String H264BaseId;
    private static String H264ProfileId;

    /**
     * Multi-line blocks are joined by CRLF with no trailing CRLF; updatePayload joins the blocks
     * and splits them again into one entry per line.
     */
    private static String ULPFEC_SDP="a=rtpmap:"+ULPFEC+" ulpfec/90000";
    private static String RED_SDP="a=rtpmap:"+RED+" red/90000";
    private static String RED_SDP_RTX="a=rtpmap:"+RED_RTX+" rtx/90000\r\na=fmtp:"+RED_RTX+" apt="+RED;
    private static String VP9_SDP="a=rtpmap:"+VP9+" VP9/90000\r\na=rtcp-fb:"+VP9+" ccm fir\r\na=rtcp-fb:"+VP9+" nack\r\n" +
            "a=rtcp-fb:"+VP9+" nack pli\r\na=rtcp-fb:"+VP9+" goog-remb\r\na=rtcp-fb:"+VP9+" transport-cc";
    private static String VP8_SDP="a=rtpmap:"+VP8+" VP8/90000\r\na=rtcp-fb:"+VP8+" ccm fir\r\na=rtcp-fb:"+VP8+" nack\r\na=rtcp-fb:"+VP8+" nack pli\r\n" +
            "a=rtcp-fb:"+VP8+" goog-remb\r\na=rtcp-fb:"+VP8+" transport-cc";
    private static String VP8_SDP_ff="a=rtpmap"+VP8+" VP8/90000\r\na=rtcp-fb:"+VP8+" nack\r\n" +
            "a=rtcp-fb:"+VP8+" nack pli\r\na=rtcp-fb:"+VP8+" ccm fir\r\na=rtcp-fb:"+VP8+" goog-remb\r\n" +
            "a=fmtp:"+VP8+" max-fs=12288;max-fr=60";
    private static String VP9_SDP_ff="a=rtpmap:"+VP9+" VP9/90000\r\na=rtcp-fb:"+VP9+" nack\r\n" +
            "a=rtcp-fb:"+VP9+" nack pli\r\na=rtcp-fb:"+VP9+" ccm fir\r\na=rtcp-fb:"+VP9+" goog-remb\r\n" +
            "a=fmtp:"+VP9+" max-fs=12288;max-fr=60";
    private static String VP8_SDP_RTX="a=rtpmap:"+VP8_RTX+" rtx/90000\r\na=fmtp:"+VP8_RTX+" apt="+VP8;
    private static String VP9_SDP_RTX="a=rtpmap:"+VP9_RTX+" rtx/90000\r\na=fmtp:"+VP9_RTX+" apt="+VP9;

    private static String H264_PROFILE_SDP_RTX="a=rtpmap:"+H264_PROFILE_RTX+" rtx/90000\r\na=fmtp:"+H264_PROFILE_RTX+" apt="+H264_PROFILE;
    private static String H264_BASE_SDP_RTX="a=rtpmap:"+H264_BASE_RTX+" rtx/90000\r\na=fmtp:"+H264_BASE_RTX+" apt="+H264_BASE;
    private static String H264_BASE_SDP_ff="a=fmtp:"+H264_BASE+" profile-level-id=42e01f;level-asymmetry-allowed=1;packetization-mode=1\r\n"
                                        +"a=rtcp-fb:"+H264_BASE+" nack\r\n"
                                        +"a=rtcp-fb:"+H264_BASE+" nack pli\r\n"
                                        +"a=rtcp-fb:"+H264_BASE+" ccm fir\r\n"
                                        +"a=rtcp-fb:"+H264_BASE+" goog-remb\r\n"
                                        +"a=rtpmap:"+H264_BASE+" H264/90000";




    private static String H264_BASE0_SDP_RTX="a=rtpmap:"+H264_BASE0_RTX+" rtx/90000\r\na=fmtp:"+H264_BASE0_RTX+" apt="+H264_BASE0;
    /**
     * Passes profile=true, so packetization-mode=1 is included in the fmtp line.
     */
    private static String H264SDP(int payloadType, String profileLevelId){
        return H264SDP(payloadType,profileLevelId,true);
    }
    /**
     * With profile false, packetization-mode=1 is left out, which is how H264_BASE0 differs from
     * H264_BASE when both use H264BaseId. profileLevelId is the six-character profile-level-id captured
     * from the SDP.
     */
    private static String H264SDP(int payloadType, String profileLevelId, boolean profile) {
     // Example: H264SDP(100,"42e01f") ends with "a=fmtp:100
     // level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f", after one rtpmap
     // and five rtcp-fb lines.
     return "a=rtpmap:"+payloadType+" H264/90000\r\n" +
            "a=rtcp-fb:"+payloadType+" ccm fir\r\n" +
            "a=rtcp-fb:"+payloadType+" nack\r\n" +
            "a=rtcp-fb:"+payloadType+" nack pli\r\n" +
            "a=rtcp-fb:"+payloadType+" goog-remb\r\n" +
            "a=rtcp-fb:"+payloadType+" transport-cc\r\n" +
            "a=fmtp:"+payloadType+" level-asymmetry-allowed=1;"+(profile?"packetization-mode=1;":"")+"profile-level-id="+profileLevelId;



    }
    /**
     * Process-wide switches read by updatePayload and rearrangeAnswerPayloadOrder; only rtxEnable
     * has a setter here, so the RED and ULPFEC branches in updatePayload run only if these fields
     * are changed in this class.
     */
    private static class  defaultEnv{
        public static boolean rtxEnable=true;
        public static boolean ulpfedEnable=false;
        public static boolean redEnable=false;
    }
    /**
     * Takes effect only for later updatePayload and rearrangeAnswerPayloadOrder calls; SDP text
     * that was already built keeps its RTX payloads.
     */
    public static void setRTXStatus(boolean enable){
        defaultEnv.rtxEnable=enable;
    }

    /**
     * The codec list comes from the offer itself, so the offer is renumbered to the fixed payload
     * types even when removeCodec is not in it.
     */
    public static String removeCodec(String offer,String removeCodec){
        List<String> codecs=supportVideoCodecs(offer);
        if (codecs.contains(removeCodec)){
            codecs.remove(removeCodec);
        }
        return uniformOfferSDPCodecsPayload(offer,codecs);
    }
    /**
     * Only the first m=video line is touched. Example: "96 98 100 99 107" first becomes "100 96 98
     * 99 107", then "99 100 96 98 107", so 99 ends up ahead of 100.
     */
    public static String bubbleUpH264(String sdp){
        // Example: on "m=video 9 UDP/TLS/RTP/SAVPF 96 98" group 1 is "m=video 9 UDP/TLS/RTP/SAVPF
        // " and group 2 is "96 98"; "." stops before the CR, so the CRLF is not captured.
        Pattern pattern = Pattern.compile("(m=video \\d+ \\D+\\b\\s)(.*)");
        Matcher m= pattern.matcher(sdp);
        String header="";
        List<String> codecs;
        if(m.find()){
            header=m.group(1);
        }else{
            return sdp;
        }
        // Payloads are compared as strings against the fixed constants, so only entries that
        // already read "100" or "99" move.
        codecs = new ArrayList<>(Arrays.asList(m.group(2).split(" ")));
        if (codecs.contains(String.valueOf(H264_BASE))){
            codecs.remove(String.valueOf(H264_BASE));
            codecs.add(0,String.valueOf(H264_BASE));
        }
        if(codecs.contains(String.valueOf(H264_PROFILE))){
            codecs.remove(String.valueOf(H264_PROFILE));
            codecs.add(0,String.valueOf(H264_PROFILE));
        }
        // The replacement needs the m=video line to end in CRLF; without it the SDP comes back
        // unchanged.
        sdp=sdp.replaceFirst("m=video.*\r\n",header.concat(join(codecs.toArray()," ")).concat("\r\n"));
        return sdp;
    }

    /**
     * The codec is placed into the regex as is and matched case-insensitively as a prefix after
     * any payload number, in any media section; "red" matches "a=rtpmap:106 red/90000".
     */
    public static boolean isSupportCodec(String sdp,String codec){
        Pattern pattern=Pattern.compile("a=rtpmap:\\d+ "+codec, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        Matcher matcher=pattern.matcher(sdp);
        return matcher.find();
    }

    //只保留 offer 与 codecs 共同支持的视频编码，并重写视频 payload
    public static String uniformOfferSDPCodecsPayload(String offer,List<String> codecs){
        // Calling supportVideoCodecs also refreshes the static H264 ids that updatePayload reads.
        List<String> supportVideoCodecs=supportVideoCodecs(offer);
        if (supportVideoCodecs.size()==0){
            return offer;
        }
        // retainAll keeps the offer's order, so priority follows the offer and not the order of
        // codecs. An empty intersection still goes through updatePayload, which then writes no
        // codec lines.
        supportVideoCodecs.retainAll(codecs);
        return updatePayload(offer,supportVideoCodecs);
    }

    /**
     * Lists video codec names in rtpmap order, then the H264 variants in the order of their
     * profile-level-id lines. H264 rtpmap lines are skipped. Each profile-level-id is classified
     * by its first two characters: "64" gives H264_PROFILE, the first "42" gives H264_BASE and any
     * later "42" gives H264_BASE0; any other profile is skipped. Names outside SUPPORT_VIDEO_CODECS,
     * such as rtx or audio codecs, are dropped at the end, and each name is listed once.
     */
    public static List<String> supportVideoCodecs(String offer){
        // Group 1 stops at the "/", so "a=rtpmap:96 VP8/90000" gives "VP8". rtx, red and audio
        // names are also collected here from every section and filtered out later.
        Pattern pattern =Pattern.compile("a=rtpmap:\\d+ (\\w+)");
        Matcher matcher =pattern.matcher(offer);
        List<String> supportVideo= new ArrayList<>();
        while (matcher.find()) {
            if (!matcher.group(1).equals("H264")){
                supportVideo.add(matcher.group(1));
            }
        }
        // Example: "profile-level-id=42e01f" gives group 1 "42e01f" and group 2 "42". Matches
        // follow the order of the profile-level-id lines in the whole SDP.
        Pattern patternH264 =Pattern.compile("profile-level-id=((\\w{2})\\w{4})");
        Matcher matchH264Packet =patternH264.matcher(offer);
        while (matchH264Packet.find()){
            switch (matchH264Packet.group(2)){
                case "64":
                    H264ProfileId=matchH264Packet.group(1);//高profile
                    supportVideo.add(CODEC_H264_PROFILE);
                    break;
                case "42":
                    H264BaseId=matchH264Packet.group(1);
                    // Both H264_BASE and H264_BASE0 later use H264BaseId, which by then holds the
                    // last 42xxxx value, not the first.
                    if(supportVideo.contains(CODEC_H264_BASE)){
                        supportVideo.add(CODEC_H264_BASE0);
                    }else{
                        supportVideo.add((CODEC_H264_BASE));
                    }
                    break;
                // Any other prefix, uppercase hex included, has no payload of its own here, so
                // that H264 line is left out of the list.
                case "4d":
                    break;

                default:
                    break;

            }
        }


        // Names outside the list are removed, and a repeated name (VP9 of two profiles, a third
        // 42xxxx line) is kept once, where it first came.
        supportVideo.retainAll(SUPPORT_VIDEO_CODECS);
        return new ArrayList<>(new LinkedHashSet<>(supportVideo));

    }

    /**
     * Builds the m=video payload list and the replacement attribute block, then swaps the block in
     * for the old video rtpmap, rtcp-fb and fmtp lines. Example with RTX on and codecs [VP8,
     * H264_BASE]: the payloads become "96 100 110 107" and the block order is VP8, VP8 RTX, H264,
     * H264 RTX.
     */
    private static String updatePayload(String sdp, List<String> supportVideoCodecs){
        String[] sdps=sdp.split("\r\n");
        List<Integer> videoPayload=new ArrayList<>();
        List<String> videoContents=new ArrayList<>();
        // Each codec is prepended in the loop, so reversing first keeps the input order for the
        // primaries; RTX payloads are appended, so they end up in reverse order. The caller's list
        // is reversed in place.
        Collections.reverse(supportVideoCodecs);
        // RED goes first with its RTX appended, and ULPFEC goes ahead of RED in the payload list
        // but at the end of the content block; codecs prepended later still go in front of both.
        if (defaultEnv.redEnable){
            if(defaultEnv.rtxEnable){
                videoPayload.add(RED_RTX);
                videoContents.add(RED_SDP_RTX);
            }
            videoPayload.add(0,RED);
            videoContents.add(0,RED_SDP);
        }
        if (defaultEnv.ulpfedEnable){
            videoPayload.add(0,ULPFEC);
            videoContents.add(ULPFEC_SDP);
        }
        for (String codec:supportVideoCodecs){
            switch (codec){
                case CODEC_VP8:
                    if(defaultEnv.rtxEnable){
                        videoPayload.add(VP8_RTX);
                        videoContents.add(0,VP8_SDP_RTX);
                    }
                    videoPayload.add(0,VP8);
                    videoContents.add(0,VP8_SDP);
                    break;
                case CODEC_VP9:
                    if(defaultEnv.rtxEnable){
                        videoPayload.add(VP9_RTX);
                        videoContents.add(0,VP9_SDP_RTX);
                    }
                    videoPayload.add(0,VP9);
                    videoContents.add(0,VP9_SDP);
                    break;
                case CODEC_H264_BASE:
                    if(defaultEnv.rtxEnable){
                        videoPayload.add(H264_BASE_RTX);
                        videoContents.add(0,H264_BASE_SDP_RTX);
                    }
                    videoPayload.add(0,H264_BASE);
                    videoContents.add(0,H264SDP(H264_BASE,H264BaseId));
                    break;
                case CODEC_H264_PROFILE:
                    if(defaultEnv.rtxEnable){
                        videoPayload.add(H264_PROFILE_RTX);
                        videoContents.add(0,H264_PROFILE_SDP_RTX);
                    }
                    videoPayload.add(0,H264_PROFILE);
                    videoContents.add(0,H264SDP(H264_PROFILE,H264ProfileId));
                    break;
                case CODEC_H264_BASE0:
                    if(defaultEnv.rtxEnable){
                        videoPayload.add(H264_BASE0_RTX);
                        videoContents.add(0,H264_BASE0_SDP_RTX);
                    }
                    videoPayload.add(0,H264_BASE0);
                    videoContents.add(0,H264SDP(H264_BASE0,H264BaseId,false));
                    break;
                default:
                    // Reached only for a name outside the five constants; the only caller passes a
                    // subset of supportVideoCodecs output, which never holds one.
                    throw  new Error("unknown codec "+codec+" found.");
            }

        }
        // Joining and splitting again turns the multi-line blocks into one list entry per SDP
        // line.
        List<String> payloadContents= Arrays.asList(join(videoContents.toArray(),"\r\n").split("\r\n"));
        List<String> sdpArray=new ArrayList<>();
        // The state changes only when a different kind of m= line appears, so an m=video line
        // directly after another video section is not rewritten.
        String state="none";
        int videoEnd=0;
        for (int index = 0; index < sdps.length; index++) {
            if (!state.equals("audio")&& sdps[index].indexOf("m=audio")==0){
                state= "audio";
            }
            else if(!state.equals("video") && sdps[index].indexOf("m=video")==0){
                state="video";
                // Only one of the three profile patterns matches a given line; everything after
                // the profile is replaced. Example: "m=video 9 UDP/TLS/RTP/SAVPF 96 97" becomes
                // "m=video 9 UDP/TLS/RTP/SAVPF 96 100 110 107".
                sdps[index]=sdps[index].replaceAll("(m=video \\d* UDP\\/TLS\\/RTP\\/SAVPF)(.*)","$1 "+join(videoPayload.toArray()," "));
                sdps[index]=sdps[index].replaceAll("(m=video \\d* RTP\\/SAVPF)(.*)","$1 "+join(videoPayload.toArray()," "));
                sdps[index]=sdps[index].replaceAll("(m=video \\d* RTP\\/AVPF)(.*)","$1 "+join(videoPayload.toArray()," "));
            }
            if (!state.equals("video")){
                sdpArray.add(sdps[index]);
            }else {
                if(sdps[index].indexOf("a=rtpmap:")==0
                        ||sdps[index].indexOf("a=rtcp-fb:")==0
                        ||sdps[index].indexOf("a=fmtp:")==0){
                    // videoEnd records how many lines were kept before the latest dropped
                    // attribute line, and the whole new block is inserted there once.
                    videoEnd=sdpArray.size();
                    continue;
                }else{
                    sdpArray.add(sdps[index]);
                }
            }
        }
        List<String> end = sdpArray.subList(videoEnd,sdpArray.size());
        List<String> start= sdpArray.subList(0,videoEnd);
        List<String> newSdpArr=new ArrayList<>();
        newSdpArr.addAll(start);
        newSdpArr.addAll(payloadContents);
        newSdpArr.addAll(end);
        // Splitting on CRLF dropped the final terminator, so it is added back.
        return join(newSdpArr.toArray(),"\r\n")+"\r\n";

    }
    //answer SDP 重排视频编码顺序
    public static String rearrangeAnswerPayloadOrder(String answer,List<String> comprehensiveCodecs){
        List<String> supportVideoCodecs=supportVideoCodecs(answer);
        if (supportVideoCodecs.size()==0){
            return answer;
        }
        Pattern pattern = Pattern.compile("(m=video \\d+ \\D+\\b\\s)(.*)");
        Matcher m= pattern.matcher(answer);
        String header="";
        if(m.find()){
            header=m.group(1);
        }
        List<String> newNumOrder=new ArrayList<>();
        newNumOrder.addAll(comprehensiveCodecs);
        // Example: comprehensive [VP8, H264_BASE] with answer [H264_BASE, VP9, VP8] gives [VP8,
        // H264_BASE], then otherNumOrder [VP9], so the payloads become "96 100 98 108 110 107"
        // with RTX on.
        newNumOrder.retainAll(supportVideoCodecs);

        List<String> otherNumOrder=new ArrayList<>();
        otherNumOrder.addAll(supportVideoCodecs);
        otherNumOrder.removeAll(comprehensiveCodecs);
        supportVideoCodecs.clear();
        supportVideoCodecs.addAll(newNumOrder);
        supportVideoCodecs.addAll(otherNumOrder);
        List<Integer> payloadIDArray=new ArrayList<>();
        // RED and ULPFEC are listed only when the answer already has rtpmap lines for them, in any
        // section; the result is RED, then ULPFEC, then RED's RTX, all after the codec payloads.
        if (isSupportCodec(answer,"ulpfec")){
            payloadIDArray.add(ULPFEC);
        }
        if (isSupportCodec(answer,"red")){
            payloadIDArray.add(0,RED);
            payloadIDArray.add(RED_RTX);
        }
        Collections.reverse(supportVideoCodecs);
        for (String codec:supportVideoCodecs){
            switch (codec){
                case CODEC_VP8:
                    payloadIDArray.add(0,VP8);
                    if (defaultEnv.rtxEnable){
                        payloadIDArray.add(VP8_RTX);
                    }
                    break;
                case CODEC_VP9:
                    payloadIDArray.add(0,VP9);
                    if(defaultEnv.rtxEnable){
                        payloadIDArray.add(VP9_RTX);
                    }
                    break;
                case CODEC_H264_BASE:
                    payloadIDArray.add(0,H264_BASE);
                    if (defaultEnv.rtxEnable){
                        payloadIDArray.add(H264_BASE_RTX);
                    }
                    break;
                case CODEC_H264_PROFILE:
                    payloadIDArray.add(0,H264_PROFILE);
                    if (defaultEnv.rtxEnable){
                        payloadIDArray.add(H264_PROFILE_RTX);
                    }
                    break;
                case CODEC_H264_BASE0:
                    payloadIDArray.add(0,H264_BASE0);
                    if (defaultEnv.rtxEnable){
                        payloadIDArray.add(H264_BASE0_RTX);
                    }
                    break;
                default:
                    throw  new Error("unknown codec "+codec+" found.");
            }

        }
        // replaceAll writes the same header, taken from the first m=video line, and the same
        // payload list onto every m=video line.
        answer=answer.replaceAll("m=video.*\r\n",header.concat(join(payloadIDArray.toArray()," ")).concat("\r\n"));
        return answer;
    }

    /**
     * From the first a=ssrc-group line in the whole SDP, rewrites that line and the four lines
     * after it to use SSRC 10000. Example: "a=ssrc-group:FID 111 222" becomes "a=ssrc-group:FID
     * 10000 222", and "a=ssrc:111 cname:x" becomes "a=ssrc:10000 cname:x". Each of the four
     * following lines gets 10000, whatever SSRC it held.
     */
    public static String modifySdpScreenSendSsrcLines(String sdp){
        String[] sdps=sdp.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        int groupNum=0;  //a=ssrc-group: lines count
        int valueNum=0;  //changed lines number
        for (int index = 0; index <sdps.length ; index++) {
            if (sdps[index].contains("a=ssrc-group:")){
                groupNum++;
            }
            // groupNum stays at 1 only until a second group line is seen, so later groups are
            // copied unchanged.
            if (groupNum==1&&valueNum==0){
                int firstIndex=sdps[index].indexOf(" ");
                int lastIndex=sdps[index].lastIndexOf(" ");
                sdpArray.add(sdps[index].substring(0,firstIndex+1)+"10000"+sdps[index].substring(lastIndex));
                valueNum++;
            }else if (groupNum==1&&valueNum<=4){
                int firstIndex=sdps[index].indexOf(" ");
                // The first seven characters are assumed to be "a=ssrc:"; everything from the
                // first space onward is kept.
                sdpArray.add(sdps[index].substring(0,7)+"10000"+sdps[index].substring(firstIndex));
                valueNum++;
            }else{
                sdpArray.add(sdps[index]);
            }
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }

    /**
     * After the first line containing m=audio, rewrites the first group as group line, four
     * primary lines and four RTX lines. The group's last SSRC becomes 10002, the four primary
     * lines are copied, and the next four get SSRC 10002, the layout that
     * insertOfferAudioSsreGroup writes.
     */
    public static String modifySdpAudioSsrcLines(String sdp){
        String[] sdps=sdp.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        boolean hasAudio=false;
        int groupNum=0;  //a=ssrc-group:FID
        int valueNum=0;  //changed lines number
        for (int index = 0; index <sdps.length ; index++) {
            if (sdps[index].contains("m=audio")){
                hasAudio=true;
            }
            if(hasAudio){
                if (sdps[index].contains("a=ssrc-group:")){
                    groupNum++;
                }
                if (groupNum==1&&valueNum==0){
                    int lastIndex=sdps[index].lastIndexOf(" ");
                    // Example: "a=ssrc-group:FID 111 222" becomes "a=ssrc-group:FID 111 10002".
                    sdpArray.add(sdps[index].substring(0,lastIndex+1)+"10002");
                    valueNum++;
                }else if (groupNum==1&&valueNum<=4){
                    sdpArray.add(sdps[index]);
                    valueNum++;
                }else if (groupNum==1&&valueNum>4&&valueNum<=8){
                    int firstIndex=sdps[index].indexOf(" ");
                    sdpArray.add(sdps[index].substring(0,7)+"10002"+sdps[index].substring(firstIndex));
                    valueNum++;
                }else {
                    sdpArray.add(sdps[index]);
                }
            }else{
                sdpArray.add(sdps[index]);
            }

        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }


    /**
     * After the first m=video, lines from the first ssrc-group line through the four after it get
     * 1000 as the primary SSRC, and the second group's line and its next four get 1001. The last
     * SSRC on each group line is kept.
     */
    public static String modifySdpVideoSsrcLines(String sdp){
        String[] sdps=sdp.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        int groupNum=0;  //a=ssrc-group:FID
        int valueNum=0;  //changed lines number
        int valueVideoNum=0;
        boolean hasVideo=false;
        for (int index = 0; index <sdps.length ; index++) {
            if (sdps[index].contains("m=video")){
                hasVideo=true;
            }
            if(hasVideo){
                if (sdps[index].contains("a=ssrc-group:")){
                    groupNum++;
                }
                if (groupNum==1&&valueNum==0){
                    int firstIndex=sdps[index].indexOf(" ");
                    int lastIndex=sdps[index].lastIndexOf(" ");
                    sdpArray.add(sdps[index].substring(0,firstIndex+1)+"1000"+sdps[index].substring(lastIndex));
                    valueNum++;
                }else if (groupNum==1&&valueNum<=4){
                    int firstIndex=sdps[index].indexOf(" ");
                    sdpArray.add(sdps[index].substring(0,7)+"1000"+sdps[index].substring(firstIndex));
                    valueNum++;
                }else if (groupNum==2&&valueVideoNum==0){
                    int firstIndex=sdps[index].indexOf(" ");
                    int lastIndex=sdps[index].lastIndexOf(" ");
                    sdpArray.add(sdps[index].substring(0,firstIndex+1)+"1001"+sdps[index].substring(lastIndex));
                    valueVideoNum++;
                }else if (groupNum==2&&valueVideoNum<=4){
                    int firstIndex=sdps[index].indexOf(" ");
                    sdpArray.add(sdps[index].substring(0,7)+"1001"+sdps[index].substring(firstIndex));
                    valueVideoNum++;
                }else{
                    sdpArray.add(sdps[index]);
                }
            }else{
                sdpArray.add(sdps[index]);
            }
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }


    /**
     * Drops every a=ssrc-group:FID line whose first SSRC is in removedSsrcs, along with the four
     * lines after it. Then, for each nonzero added SSRC found in the rosters, it inserts a fresh
     * five-line group right after the last remaining a=ssrc: line, or at the top if there is none.
     * Primary and RTX share a random cname and msid.
     */
    public static String modifySdpSsrcRtxSsrcLines(String sdp, List<Long> addedSsrcs, List<Long> removedSsrcs, Map<String, Roster> rosters) {
        String[] sdpLines = sdp.split("\r\n");
        List<String> remoteDescriptionTemp = new ArrayList<>();
        List<String> remoteDescription = new ArrayList<>();
        List<String> remoteDescPart1 = new ArrayList<>();

        for (int i = 0; i < sdpLines.length; i++) {
            boolean rtxSsrcLine = false;
            for (int j = 0; j < removedSsrcs.size(); j++) {
                if (sdpLines[i].indexOf("a=ssrc-group:FID " + removedSsrcs.get(j)) == 0) {
                    rtxSsrcLine = true;
                    break;
                }
            }
            if (!rtxSsrcLine) {
                remoteDescription.add(sdpLines[i]);
            } else {
                // Together with the loop's own increment, this skips the group line and the four
                // lines after it.
                i += 4;
                continue;
            }
        }
        remoteDescriptionTemp.addAll(remoteDescription);
        int len = remoteDescription.size();
        int position = -1;
        // position ends at the last a=ssrc: line; adding one gives the insertion point, and when
        // there is no such line it becomes 0.
        for (int i = 0; i < len; i++) {
            if (remoteDescriptionTemp.get(i).indexOf("a=ssrc:") == 0) {
                position = i;
            }
        }
        position++;
        // Both sublists are views of remoteDescriptionTemp, which is not changed afterward, so
        // clearing remoteDescription leaves them valid.
        remoteDescPart1 = remoteDescriptionTemp.subList(0, position);
        remoteDescription.clear();
        remoteDescription.addAll(remoteDescPart1);
        for (int i = 0; i < addedSsrcs.size(); i++) {
            // SSRC 0 is skipped, as is any SSRC with no rosters match below.
            if (addedSsrcs.get(i) == 0) {
                continue;
            }
            String cname = UUID.randomUUID().toString();
            String msid = UUID.randomUUID().toString();
            String msidTrack = UUID.randomUUID().toString();
            Roster.Stream firstStream = null, matchedStream = null;
            // Streams 0, 1 and 2 of each rosters entry are compared in turn, so an entry needs at
            // least three streams unless an earlier one matches. Stream 0 always gets the new msid
            // as stream id; the matched stream supplies the RTX SSRC.
            for (String key : rosters.keySet()) {
                long ssrc = addedSsrcs.get(i);
                if (ssrc == rosters.get(key).getStreams()[0].getSsrc()) {
                    firstStream = rosters.get(key).getStreams()[0];
                    matchedStream = rosters.get(key).getStreams()[0];
                    break;
                } else if (ssrc == rosters.get(key).getStreams()[1].getSsrc()) {
                    firstStream = rosters.get(key).getStreams()[0];
                    matchedStream = rosters.get(key).getStreams()[1];
                    break;
                } else if (ssrc == rosters.get(key).getStreams()[2].getSsrc()) {
                    firstStream = rosters.get(key).getStreams()[0];
                    matchedStream = rosters.get(key).getStreams()[2];
                    break;
                }

            }
            if (matchedStream == null) {
                continue;
            } else {
                // The Roster stream objects passed in are changed, so the caller sees the new msid
                // on them.
                firstStream.setStreamId(msid);
                matchedStream.setStreamId(msid);
                remoteDescription.add("a=ssrc-group:FID " + addedSsrcs.get(i) + " " + matchedStream.getRtxSsrc());
                remoteDescription.add("a=ssrc:" + addedSsrcs.get(i) + " cname:" + cname);
                remoteDescription.add("a=ssrc:" + addedSsrcs.get(i) + " msid:" + msid + " " + msidTrack);
                remoteDescription.add("a=ssrc:" + matchedStream.getRtxSsrc() + " cname:" + cname);
                remoteDescription.add("a=ssrc:" + matchedStream.getRtxSsrc() + " msid:" + msid + " " + msidTrack);
            }
        }
        List<String> remoteDescPart2 = remoteDescriptionTemp.subList(position, remoteDescriptionTemp.size());
        remoteDescription.addAll(remoteDescPart2);

        return join(remoteDescription.toArray(), "\r\n") + "\r\n";
    }


    /**
     * Inserts a b=AS line before every line containing "t=0 0", the value being given to b=AS as
     * is.
     */
    public static String changeDownTotalBandwidth(String sdp, int bandwidth){
        String[] sdps=sdp.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        for(int i=0;i<sdps.length;i++){
            if(sdps[i].contains("t=0 0")){
                sdpArray.add("b=AS:"+bandwidth);
            }
            sdpArray.add(sdps[i]);
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }

    /**
     * In each video section, replaces the b=AS and b=TIAS lines that directly follow a c= line
     * with new ones, or adds them if absent. TIAS is AS times 1000. An existing smaller AS wins
     * and lowers bandwidth for later sections. Example: bandwidth 2000 and "b=AS:1500" gives
     * b=AS:1500 and b=TIAS:1500000.
     */
    public static String changeBandwidth(String sdp, int bandwidth){
        String[] sdps=sdp.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        boolean hasVideo=false;
        for(int i=0;i<sdps.length;i++){
            sdpArray.add(sdps[i]);
            // lastIndexOf(prefix,0)==0 is a startsWith test.
            if (sdps[i].lastIndexOf("m=video",0)==0){
                hasVideo=true;
            }else if(hasVideo){
                if (sdps[i].lastIndexOf("c=",0)==0){
                    int j=i+1;
                    if (sdps[j].lastIndexOf("b=AS:",0)==0){
                        String tempBandwidth = sdps[j];
                        String subStr = tempBandwidth.substring(tempBandwidth.indexOf(':') + 1);
                        if (Integer.parseInt(subStr) < bandwidth) {
                            bandwidth = Integer.parseInt(subStr);
                        }
                        // Advancing i drops the old b=AS line; b=TIAS is checked only after it, so
                        // an old TIAS is skipped only when it sits directly after the c= line or
                        // the old AS line.
                        i=j;
                    }
                    j=i+1;
                    if(sdps[j].lastIndexOf("b=TIAS:",0)==0){
                        i=j;
                    }
                    sdpArray.add("b=AS:"+bandwidth);
                    sdpArray.add("b=TIAS:"+bandwidth*1000);
                }else if(sdps[i].lastIndexOf("m=",0)==0||"".equals(sdps[i])){
                    if (sdps[i].lastIndexOf("m=video",0)!=0){
                        hasVideo=false;
                    }
                }

            }
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }

   /**
    * Splits the SDP at each m=video or m=audio match into sections. In each audio section, every
    * a=ssrc: line whose SSRC differs from the last a=ssrc: line's is removed; ssrc-group lines do
    * not match the pattern and stay.
    */
   public static String onlyPreserveLastAudioSsrc(String sdp){
       Pattern pattern = Pattern.compile("m=video|m=audio");
       List<String> splitSdp = new ArrayList<>();

       Matcher m = pattern.matcher(sdp);
       List<Integer> index = new ArrayList<>();
       while (m.find()) {
           index.add(m.start());
       }
       // Adding 0 and the length as boundaries makes the first piece the session part, which is
       // empty when the SDP starts with an m= line.
       index.add(0, 0);
       index.add(sdp.length());
       for (int i = 0; i < index.size()-1; i++) {
           splitSdp.add(sdp.substring(index.get(i),index.get(i+1)));
       }
       for (int i = 0; i < splitSdp.size(); i++) {
           String section = splitSdp.get(i);
           if(section.indexOf("m=audio") == 0){
               List<String> items = Arrays.asList(section.split("\r\n"));
               Collections.reverse(items);
               List<String> modifySdp = new ArrayList<>();
               String lastSsrcId = null;
               Pattern ssrcPattern = Pattern.compile("a=ssrc:(\\d*)");
               for (String item:items) {
                   Matcher sm = ssrcPattern.matcher(item);
                   if (sm.find()){
                       lastSsrcId = sm.group(1);
                        break;
                   }
               }
               // An audio section without any a=ssrc: line makes the method return the input
               // unchanged, even if an earlier section was already edited.
               if (lastSsrcId == null){
                   return sdp;
               }
               for (String item:items) {
                   Matcher sm = ssrcPattern.matcher(item);
                   if(sm.find() && !sm.group(1).equals(lastSsrcId)){
                       continue;
                   }
                   modifySdp.add(item);
               }
               Collections.reverse(modifySdp);
               // Splitting dropped the section's final CRLF, so it is added back; sections are
               // then joined with "" because each already carries its own line ends.
               splitSdp.set(i,join(modifySdp.toArray(),"\r\n")+"\r\n");
           }
       }
       return join(splitSdp.toArray(),"");
   }
   /**
    * Drops BUNDLE, video-orientation and "rtcp-fb:100 transport-cc" lines. It appends the bitrate
    * and fixed 16000 playback and capture rates to any "a=fmtp:111" line that lacks
    * maxaveragebitrate, so a second call adds nothing more.
    */
   public static String modifyCastAnswerSdp(String answer,int bitrate){
       String[] sdps=answer.split("\r\n");
       List<String>sdpArray=new ArrayList<>();
       for (int i = 0; i <sdps.length ; i++) {
           if(sdps[i].contains("a=group:BUNDLE")||sdps[i].contains("urn:3gpp:video-orientation")|| sdps[i].contains("a=rtcp-fb:100 transport-cc")){
               continue;
           }
           if (sdps[i].contains("a=fmtp:111")&&!sdps[i].contains("maxaveragebitrate")){
               StringBuilder templ=new StringBuilder();
               templ.append(sdps[i]).append(";maxaveragebitrate=").append(bitrate).append(";maxplaybackrate=16000;sprop-maxcapturerate=16000");
               sdpArray.add(templ.toString());
               continue;
           }
           sdpArray.add(sdps[i]);
       }
       return join(sdpArray.toArray(),"\r\n")+"\r\n";
   }

   public static String removeBundle(String sdp){
        String[] sdps=sdp.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
       for (int i = 0; i <sdps.length ; i++) {
           if(sdps[i].contains("a=group:BUNDLE")){
               continue;
           }
           sdpArray.add(sdps[i]);
       }
       return join(sdpArray.toArray(),"\r\n")+"\r\n";
   }

   public static String remove3GPP(String sdp){
        String[] sdps=sdp.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
       for (int i = 0; i <sdps.length ; i++) {
           if( sdps[i].contains("urn:3gpp:video-orientation")){
               continue;
           }
           sdpArray.add(sdps[i]);
       }
       return join(sdpArray.toArray(),"\r\n")+"\r\n";
   }

    /**
     * Unlike modifyCastAnswerSdp, there is no check for an existing maxaveragebitrate, so each
     * call appends another copy of the parameters.
     */
    public static String changeAudioBitrate(String answer,int bitrate){
        String[] sdps=answer.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        for (int i = 0; i <sdps.length ; i++) {
            if (sdps[i].contains("a=fmtp:111")){
                StringBuilder templ=new StringBuilder();
                templ.append(sdps[i]).append(";maxaveragebitrate=").append(bitrate).append(";maxplaybackrate=16000;sprop-maxcapturerate=16000");
                sdpArray.add(templ.toString());
                continue;
            }
            sdpArray.add(sdps[i]);
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }

    public static String removeTransportCC(String answer){
        String[] sdps=answer.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        for (int i = 0; i < sdps.length; i++) {
            if ( sdps[i].contains("a=rtcp-fb:100 transport-cc")){
                continue;
            }
            sdpArray.add(sdps[i]);
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }

    public static String insertAudioRTX(String answer){
        String[] sdps=answer.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        boolean hasVideo=false;
        for (int i = 0; i < sdps.length; i++) {
            if(hasVideo){
                sdpArray.add(sdps[i]);
                continue;
            }
            // && binds tighter than ||, so edits stop at an m=audio line that already contains
            // "114" or at the first m=video line, and every later line is copied as is.
            if(sdps[i].contains("m=audio") && sdps[i].contains("114") || sdps[i].contains("m=video")){
                sdpArray.add(sdps[i]);
                hasVideo=true;
                continue;
            }
            if (sdps[i].contains("m=audio")){
                sdpArray.add(sdps[i]+" 114");
                continue;
            }
            // The RTX rtpmap, its apt=111 fmtp and a nack feedback line go after an rtpmap line
            // that is directly followed by an a=ssrc line.
            if(sdps[i].contains("a=rtpmap") && sdps[i+1].contains("a=ssrc")){
                sdpArray.add(sdps[i]);
                sdpArray.add("a=rtpmap:114 rtx/48000");
                sdpArray.add("a=fmtp:114 apt=111");
                sdpArray.add("a=rtcp-fb:111 nack");
                continue;
            }
            sdpArray.add(sdps[i]);
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";
    }

    /**
     * Before the first m=video, each line containing "a=ssrc" and the three after it become a FID
     * group pairing that SSRC with 10002. The four lines are copied, then a copy of each with SSRC
     * 10002 follows. Example: "a=ssrc:555 cname:abc" gives "a=ssrc-group:FID 555 10002" and later
     * "a=ssrc:10002 cname:abc".
     */
    public static String insertOfferAudioSsreGroup(String offer){
        String[] sdps=offer.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        boolean hasVideo=false;
        for (int i = 0; i <sdps.length ; i++) {
            if(hasVideo){
                sdpArray.add(sdps[i]);
                continue;
            }
            if(sdps[i].contains("m=video")){
                sdpArray.add(sdps[i]);
                hasVideo=true;
                continue;
            }
            if (sdps[i].contains("a=ssrc")){
                int index1=sdps[i].indexOf(":");
                int index2=sdps[i].lastIndexOf(" ");
                sdpArray.add("a=ssrc-group:FID "+sdps[i].substring(index1+1,index2)+" 10002");
                sdpArray.add(sdps[i]);   //cname
                sdpArray.add(sdps[i+1]); //msid
                sdpArray.add(sdps[i+2]); //mslabel
                sdpArray.add(sdps[i+3]); //label
                sdpArray.add("a=ssrc:10002"+sdps[i].substring(sdps[i].indexOf(" ")));
                sdpArray.add("a=ssrc:10002"+sdps[i+1].substring(sdps[i+1].indexOf(" ")));
                sdpArray.add("a=ssrc:10002"+sdps[i+2].substring(sdps[i+2].indexOf(" ")));
                sdpArray.add("a=ssrc:10002"+sdps[i+3].substring(sdps[i+3].indexOf(" ")));
                // With the loop increment this moves past the four source lines, so they are not
                // treated again as new a=ssrc lines.
                i=i+3;
                continue;
            }
            sdpArray.add(sdps[i]);
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";

    }

    public static String insertAnswerAudioSsrcGroup(String answer){
        String[] sdps=answer.split("\r\n");
        List<String>sdpArray=new ArrayList<>();
        boolean hasVideo=false;
        for (int i = 0; i <sdps.length ; i++) {
            if(hasVideo){
                sdpArray.add(sdps[i]);
                continue;
            }
            if(sdps[i].contains("m=video")){
                sdpArray.add(sdps[i]);
                hasVideo=true;
                continue;
            }
            if (sdps[i].contains("a=ssrc")){
                int index1=sdps[i].indexOf(":");
                int index2=sdps[i].lastIndexOf(" ");
                // Same idea as the offer variant, but only the cname and msid lines are copied and
                // paired with SSRC 10001.
                sdpArray.add("a=ssrc-group:FID "+sdps[i].substring(index1+1,index2)+" 10001");
                sdpArray.add(sdps[i]);   //cname
                sdpArray.add(sdps[i+1]); //msid
                sdpArray.add("a=ssrc:10001"+sdps[i].substring(index2));
                sdpArray.add("a=ssrc:10001"+sdps[i+1].substring(index2));
                i=i+1;
                continue;
            }
            sdpArray.add(sdps[i]);
        }
        return join(sdpArray.toArray(),"\r\n")+"\r\n";

    }

    /**
     * Writes each element's string form with separator between neighbors and none after the last;
     * an empty array gives "".
     */
    private static <T> String join(T[] array,T separator){
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            stringBuilder.append(array[i]);
            if(i != (array.length -1)){
            stringBuilder.append(separator);
            }
        }
        return stringBuilder.toString();
    }
}

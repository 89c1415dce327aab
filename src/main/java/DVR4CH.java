/*
 * Shows live recorder video in a browser page: after an HTTP login it tunnels RTSP through one GET
 * socket that carries replies and media and one POST socket that carries Base64-encoded requests,
 * then rebuilds JPEG frames and table-decoded audio from the interleaved RTP packets. init reads
 * page parameters, start builds the back buffer and starts the PlayWave, FullSequence and main
 * threads, and run repeats login, capability queries and the DESCRIBE, SETUP, SETUP, optional
 * SET_PARAMETER and PLAY exchange while m_isRun holds. The stream thread fills per-channel images,
 * status flags, server time and counting data that paint, the mouse handlers and the page-callable
 * public methods read and change.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.SwingUtilities;

import biz.source_code.base64Coder.Base64Coder;

/**
 * Implements Runnable so that run() is the main thread's body; the constants WAV_HEADER, the
 * Huffman code tables, ulaw_mapTable and DVR_COM come in through TypeDefine.
 */
public class DVR4CH extends JApplet implements Runnable, TypeDefine {
	private static final long serialVersionUID = 1L;

	/**
	 * When true, init skips the page parameters and uses a fixed panel size, connection settings
	 * and sample counting lines, all four channels in cut-4 mode.
	 */
	private boolean HARD_CODE_TEST_FLAG = false; // Use hard code config var for Applet Test.
	/**
	 * Static, so its value is shared by every instance in the same JVM; getJpegWH halves the tile
	 * size while it is set, and setCut4Flag changes it from the page.
	 */
	private static boolean Cut4Flag = true; // Cut 4 display, false for Full screen display.
	/**
	 * While set, getJpegWH halves the tile size again and paint centers the images in the panel;
	 * SetResizeResolution turns it on for flag 0.
	 */
	private static boolean CifFlag = false; // For CIF resolution only.

	/**
	 * Path segment of every /live/ URL in the RTSP requests; PreviewToSetTrackingInfo switches it
	 * to the video-only form.
	 */
	private String mediaTypeStr = "mjpeg_ulaw";
	/**
	 * i_VideoCh 0 means all channels; 1..CH_NUM selects one channel and is used as i_VideoCh-1 to
	 * index the per-channel arrays, so every single-channel path needs it to be at least 1.
	 */
	private static int i_VideoCh = 0, i_AudioCh = 1;
	private static boolean b_AudioSupport = true;	// Support Audio Play
	private static boolean b_AudioEnable = false;	// Audio Stream play
	/**
	 * Toggled only by command 66 in SetDeviceCmd and cleared by every other command on independent
	 * devices; read through getFullSequence.
	 */
	private static volatile boolean b_FullSequence = false;	// Full sequence support
	/**
	 * b_NTSC_Video rescales counting-line y values between 576 and 480 rows; b_Only_Indep is
	 * recomputed at each login from the product ID and decides whether run sends SET_PARAMETER
	 * video_ch and how SetDeviceCmd routes commands.
	 */
	private static boolean b_NTSC_Video = true, b_Only_Indep = true;
	
	/**
	 * 1-based channel of the latest frame, set from the RTP channel extension in
	 * RtspGetHeaderSize; each decoded frame is stored into ImgBuf[CurrentCH-1], and setDevPlus and
	 * the previous-channel command step from it.
	 */
	private int CurrentCH = 1;	// For Cut4 Mode display update
	private boolean PreviewMode = false;

	public AudioStreamBuffer m_cStreamBuffer;

	/**
	 * Replaced at login by Video.Input.Num; InitAllChParam sizes all per-channel arrays from it,
	 * so they are rebuilt whenever it is read.
	 */
	private static int CH_NUM = 4;

	/**
	 * These references are what destroy interrupts; LogS clears thread, after which destroy no
	 * longer reaches the main thread.
	 */
	private Thread thread, threadPlayWave, threadFullSequence; // Main thread, Audio thread, JPEG update thread.
	private Image Buf_Img, ImgBuf[]; // double buffer image.
	/**
	 * One flag per channel, filled by parseTriggerInfo from the RTP status extension; paint and
	 * drawChImages read them, and VLOSS or VCOVER hides that channel's image and counting line.
	 */
	private boolean RECORD[], MOTION[], ALARM[], ONEWAY[], SCHANGE[], VFENCE[], VLOSS[], VCOVER[];
	private String CH_TITLE[];

	private Graphics Buf_Graph;
	private int n_JpgWidth, n_JpgHeight; // JPEG image width and height.
	private int n_PanelWidth, n_PanelHeight; // Set from the client applet page.
	/**
	 * Height of the white status bar above the images; a page value of 0 switches init into
	 * preview mode and no bar is drawn.
	 */
	private int PANEL_BAR_HEIGHT = 20; // JPEG image not include title bar height.	
	private int FB = 1;	// Frame border
	private int SL = 8;	// String Top-Left X
	private int SB = 5; // String Bottom
	/**
	 * Extra rows added to the single-channel image height; run sets it to 20 only for
	 * non-independent products in NTSC preview mode.
	 */
	private int NH = 0; // NTSC adjust y-axis

	// Common Color
	private static final Color ColorWHITE = new Color(0xFF,0xFF,0xFF);
	private static final Color ColorBLACK = new Color(0x00,0x00,0x00);
	private static final Color ColorRED   = new Color(0xFF,0x00,0x00);
	private static final Color ColorBLUE  = new Color(0x00,0x00,0xFF);
	private static final Color ColorRED_A = new Color(0xFF,0x00,0x00,0x32);
	private static final Color ColorBLUE_A = new Color(0x00,0x00,0xFF,0x32);
	private static final Color ColorARC	  = new Color(0x1C,0x41,0x70);
	private static final Color ColorARC_A = new Color(0x71,0x94,0xFF);

	private Font FontTitle = new Font(null, Font.PLAIN, 14);
	private Font FontCH	   = new Font(null, Font.PLAIN, 16);
	private Font FontCHS   = new Font(null, Font.PLAIN, 12);

	private Image IconRecord, IconMotion, IconAlarm, IconOneWay, IconSChange, IconVFence, IconHotPoint, IconDetection, IconDetectSel;
	private int HotPointCnt = 0, HotPointX = 0, HotPointY = 0;

	private boolean DETECT_ENABLE = false;
	private int DetectX1 = 0, DetectY1 = 0, DetectX2 = 0, DetectY2 = 0;
	/**
	 * DX/DY are the pixel size of one grid cell; init recomputes them as image size divided by
	 * DW/DH when detection is enabled.
	 */
	private int DX = 22, DY = 20; // Detection Region - Base X / Y
	/**
	 * The grid is DW x DH = 16 x 12 = 192 cells, which is also the length of both boolean mask
	 * arrays.
	 */
	private int DW = 16, DH = 12; // Detection Region - W / H (704x576 Resolution)
	private boolean DetectActFlag = false; // Detection area operation
	/**
	 * 24 ints, each holding one byte of the device mask: 24 x 8 = 192 bits, one per grid cell;
	 * GOTMOUSESET, SETMOUSESET and CLEARMOUSESET map a cell index to its bit.
	 */
	private int i_MaskArea[] = new int[24]; // Get Detection Region info. from device
	/**
	 * What paint draws and what setDvrDetectionMaskArea sends; mouseReleased toggles cells here.
	 */
	private boolean b_MaskArea[] = new boolean[DW*DH]; // Current Detection Region selected by Mouse Area
	/**
	 * Replaced by getMouseSel on every press and drag; paint draws it only while DetectActFlag is
	 * set, and mouseReleased toggles each of its cells in b_MaskArea.
	 */
	private boolean b_MaskAreaSel[] = new boolean[DW*DH]; // Mouse Area operation, Sequence area for temp select

	// DVR Camera parameters
	private int DvrDeviceId[];
	/**
	 * Filled per channel by getCapabilityInfo; setDvrPtzHotPoint passes DvrDeviceId to the command
	 * builder, and HOTPOINT gates hot-point clicks.
	 */
	private String DvrProtocol[];
	private String DvrPTZ[];
	private boolean HOTPOINT[];

	// People Counting
	private boolean IVS_Flag = false; // All CH Tracking Data
	/**
	 * IvsLeft/IvsRight hold the two crossing counters per channel, read by GetInOutCount in the
	 * order chosen by the line's direction flag.
	 */
	private int IvsLeft[], IvsRight[];
	/**
	 * Per channel: x1, y1, x2, y2, direction flag, display flag. Sized for four channels at first;
	 * InitAllChParam reallocates it when the device reports another count.
	 */
	private int IvsLine[][] = new int[CH_NUM][6];
	private boolean IVS_DrawingFlag = false; // Current CH Tracking Selected
	private boolean IVS_IsLegal = true; // Current Region is legal
	/**
	 * Kept unscaled so GetTrackingInfo can report the page's own line when the drawn line is not
	 * legal.
	 */
	private int IvsSrcLine[] = new int[4]; // Tracking line as given by the page parameters

	// RTSP properties
	private volatile boolean m_isRun;
	/**
	 * Basic authorization line plus the blank line that ends a header block, so every request that
	 * appends it last is complete; RtspSetParam and the channel setters append their body after
	 * it.
	 */
	private String auth = "";
	private String m_strProductID = "";
	private String m_strUserLevel = "";
	private boolean PowerUserFlag = false;	
	private String m_IpAddress, m_UserName, m_Password;
	private InetAddress srvAddr;
	private int m_Port;

	/**
	 * sc/os is the POST leg that carries the Base64-encoded RTSP requests; nothing is read from
	 * it.
	 */
	private Socket sc = null;
	private DataOutputStream os;
	/**
	 * sc2/is2 is the GET leg from which every RTSP reply and then the media stream are read.
	 */
	private Socket sc2 = null;
	private DataInputStream is2;
	private DataOutputStream os2;

	private String m_quicktimeSessionId = "";
	/**
	 * CSeq starts at 3 in DESCRIBE and grows by one per later request; RtspSetupCnt counts SETUP
	 * calls (1 video, 2 audio) and is reset when run ends.
	 */
	private int CSeq = 0, setupTrackVideo = 0, setupTrackAudio = 0, RtspSetupCnt = 0;
	private String m_strSessionID;
	/**
	 * Size of the fixed reply buffers; reads are clipped to the space left, so a longer reply is
	 * cut at 2600 bytes.
	 */
	private final int TOTAL_LEN = 2600; // Constant for Thread and Buffer initial


	// JPEG RTP-Header global parameters
	private boolean isFirstRtpPacket = true;
	/**
	 * isLastRtpPacket is set by RtspGetHeaderInfo and cleared when the frame is assembled;
	 * isAudioRtpPacket picks the audio or video branch of the parse loop.
	 */
	private boolean isLastRtpPacket = false;
	private boolean isAudioRtpPacket = false;
	/**
	 * RSCS = 4 is the length of the interleave prefix: marker byte, channel byte and a two-byte
	 * packet length.
	 */
	private int RSCS = 4;	// ReadStreamCursorStart
	private int frameSize = 0, rtpHeaderSize = 12;  // 12 = RTP Header Size 
	/**
	 * Bytes of JPEG payload header to skip in a frame's first packet and in later packets, set by
	 * parseJpegPacketInfo; the later-packet value holds 12 until a non-zero-offset packet is
	 * parsed.
	 */
	private int jpegInfoPacketSize = 0, nextJpegInfoPacketSize = 12; // 12 = RTP Header Size
	private int RtpSeqNo = 0, m_pps = 0;
	/**
	 * Width and height come from the last parsed JPEG payload header and feed the size limit in
	 * isJpegRule.
	 */
	private int m_JpegSize = 0, m_JpegWidth = 0, m_JpegHeight = 0;
	
	// Audio Variable
	int MAX_AUDIO_BUF_SIZE = 20000;
	/**
	 * Decoded audio accumulates here; once audioBufIndex passes 17000 (20000 - 3000) the bytes are
	 * wrapped with a WAV header and handed to m_cStreamBuffer.
	 */
	byte[]  audioBufData = new byte[MAX_AUDIO_BUF_SIZE];
	int audioBufIndex = 0;

	/**
	 * Formats the server time from the RTP time extension; init sets it to GMT.
	 */
	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private String ServerTime = "";

	// Auto Re-Login
	private static boolean AutoRelogin = false;
	/**
	 * Static flags read by paint: AutoRelogin marks a relogin after a stream failure so run skips
	 * re-fetching the detection mask, isLoginOK switches the bar from Loading... to the time, and
	 * showLoadingCircle with OvalArc draws the spinner.
	 */
	private static boolean isLoginOK = false;
	private static boolean showLoadingCircle = false;
	private static int OvalArc = 0;


	// Applet initial
	public void init() {
		// Static flags keep values left by an earlier instance of this class in the same JVM, so
		// they are reset here before anything reads them.
		LogT("Applet init()...");
		AutoRelogin = false;
		showLoadingCircle = false;
		OvalArc = 0;

		// The same adapter handles clicks, presses, drags and releases; paint reads the line and
		// mask state it changes.
		getContentPane().addMouseListener(mouseAdapter);
		getContentPane().addMouseMotionListener(mouseAdapter);

		if(HARD_CODE_TEST_FLAG) { // Only for Applet config tools display.
			n_PanelWidth = 704;
			n_PanelHeight = 576;
			m_IpAddress = "192.168.5.238";					
			m_Port = 80;
			m_UserName = "admin";
			m_Password = "admin";
			PANEL_BAR_HEIGHT = 20;
			PreviewMode = false;
			b_NTSC_Video = false;
			IVS_DrawingFlag = false;
			showLoadingCircle = false;
			DETECT_ENABLE = false;
			i_VideoCh = 0;		// Display All channels
			Cut4Flag = true;	// Cut-4 display
			if(IVS_DrawingFlag) { // Tracking
				SetTrackingInfo(1, 63, 19, 172, 235, 0, 1);
			} else {
				SetTrackingInfo(1, 126, 38, 344, 552, 0, 1);
				SetTrackingInfo(2, 378, 28, 188, 547, 0, 1);
				SetTrackingInfo(3, 636, 96, 66,   96, 0, 1);
				SetTrackingInfo(4, 208, 62, 214, 547, 1, 1);
			}
		} else {
			n_PanelWidth = Integer.parseInt(getParameter("DisplayWidth"), 10); // 'getParameter' must be used within an init().			
			n_PanelHeight = Integer.parseInt(getParameter("DisplayHeight"), 10);
			m_IpAddress = getParameter("IPAddress");
			m_Port = Integer.parseInt(getParameter("Port"), 10);
			m_UserName = getParameter("Username");
			m_Password = getParameter("Password");

			PANEL_BAR_HEIGHT = Integer.parseInt(getParameter("PanelBarHeight"), 10);
			b_NTSC_Video = Integer.parseInt(getParameter("NTSC_Video"), 10) == 1;
			
			if(PANEL_BAR_HEIGHT == 0) { // Preview mode -> PeopleCounting / Motion Detection
				PreviewToSetTrackingInfo();
			}
		}

		// The page height excludes the bar, so the bar is added here and getJpegWH subtracts it
		// again; e.g. 576 + 20 = 596 gives 352 x 288 tiles for a 704-wide panel in cut-4 mode.
		n_PanelHeight += PANEL_BAR_HEIGHT;

		getJpegWH();

		// Cell size follows the real image size, e.g. a 704 x 576 single image gives 44 x 48 pixel
		// cells.
		if(DETECT_ENABLE) {
			DX = n_JpgWidth / DW;
			DY = n_JpgHeight / DH;
			if(b_NTSC_Video) {
				IconDetection = getImage(getDocumentBase(), "images/applet/detection.png");
				IconDetectSel = getImage(getDocumentBase(), "images/applet/detectsel.png");
			} else {
				IconDetection = getImage(getDocumentBase(), "images/applet/detection_p.png");
				IconDetectSel = getImage(getDocumentBase(), "images/applet/detectsel_p.png");
			}
		}


		// Built once; every HTTP and RTSP request ends with it.
		auth = new StringBuilder().append("Authorization: Basic ")
				.append(Base64Coder.encodeString(m_UserName + ":" + m_Password))
				.append("\r\n\r\n").toString();


		// A failed lookup is only logged; srvAddr stays unset for the socket opens in run.
		try {
			srvAddr = InetAddress.getByName(m_IpAddress);
		} catch (Exception e) {
			LogE("srvAddr e=" + e.toString());
		}


		// Status Icon
		IconRecord = getImage(getDocumentBase(), "images/applet/record.gif");
		IconMotion = getImage(getDocumentBase(), "images/applet/motion.gif");
		IconAlarm = getImage(getDocumentBase(), "images/applet/alarm.gif");
		IconOneWay = getImage(getDocumentBase(), "images/applet/oneway.gif");		
		IconSChange = getImage(getDocumentBase(), "images/applet/schange.gif");
		IconVFence = getImage(getDocumentBase(), "images/applet/vfence.gif");
		IconHotPoint = getImage(getDocumentBase(), "images/applet/hotpoint.gif");

		// Time values from the stream are seconds since the epoch, shown without a local offset.
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Sets up a single-channel, video-only preview: clears cut-4 and CIF, reads the channel and
	 * detection flag, and when people counting is on stores the page line raw in IvsSrcLine and,
	 * after NTSC scaling, halved in IvsLine. Example with NTSC: y1 = 288 becomes 288 * 480 / 576 =
	 * 240, stored as 120. Called from init and again from InitAllChParam, whose reallocation of
	 * IvsLine discards the first copy.
	 */
	private void PreviewToSetTrackingInfo() {
		// Preview Person Counting
		Cut4Flag = false;
		CifFlag = false;
		PreviewMode = true;
		mediaTypeStr = "mjpeg";
		b_AudioSupport = false;
		
		i_VideoCh = Integer.parseInt(getParameter("VideoCH"), 10);
		DETECT_ENABLE = getParameter("Detection").equals("1");
		
		String pcStr = getParameter("PeopleCounting");
		if(pcStr != null && pcStr.equals("1")) {
			IVS_Flag = true;
			IVS_DrawingFlag = true;
			
			int x1 = Integer.parseInt(getParameter("X1"), 10);
			int y1 = Integer.parseInt(getParameter("Y1"), 10);
			int x2 = Integer.parseInt(getParameter("X2"), 10);
			int y2 = Integer.parseInt(getParameter("Y2"), 10);
			int LtoR = Integer.parseInt(getParameter("LtoR"), 10);
	
			IvsSrcLine[0] = x1; IvsSrcLine[1] = y1;
			IvsSrcLine[2] = x2; IvsSrcLine[3] = y2;
					
			if(b_NTSC_Video) { // NTSC video 704x480
				y1 = y1 * 480 / 576;
				y2 = y2 * 480 / 576;
			}
			
			SetTrackingInfo(i_VideoCh, x1/2, y1/2, x2/2, y2/2, LtoR, 1);
		}
	}

	/**
	 * Tile size is half the panel in each direction in cut-4 mode and is halved again for CIF.
	 * Example: a 704 x 596 panel with a 20-pixel bar gives h = 576, tiles of 352 x 288, or 176 x
	 * 144 with CIF.
	 */
	private void getJpegWH() {
		int h = n_PanelHeight - PANEL_BAR_HEIGHT; // Calculate JPEG Height from Panel Height
		n_JpgWidth = Cut4Flag ? n_PanelWidth / 2 : n_PanelWidth;
		n_JpgHeight = Cut4Flag ? h / 2 : h;
		if(CifFlag) {
			n_JpgWidth /= 2;
			n_JpgHeight /= 2;
		}
	}
	
	
	// Start the audio thread and main thread.
	public void start() {
		// Must run after init, because the back buffer uses the panel size init computed; the
		// audio buffer is created before PlayWave receives this applet.
		LogT("Applet start()");

		Buf_Img = createImage(n_PanelWidth, n_PanelHeight);
		Buf_Graph = Buf_Img.getGraphics();
		m_cStreamBuffer = new AudioStreamBuffer();
		m_cStreamBuffer.modify();

		// Start audio-play thread
		threadPlayWave = new PlayWave(this);
		threadPlayWave.start();

		// Start JPEG image update thread
		threadFullSequence = new FullSequence(this);
		threadFullSequence.start();
		
		// Start Main thread
		thread = new Thread(this);
		thread.start();
	}

	// Main thread
	public void run() {
		// Each pass logs in, reads capabilities and camera titles, then negotiates the stream;
		// RtspPlayProcess blocks inside RtspParseStream until the stream ends. On any failure
		// ReLogin is called, which asks the page to reload the applet and keeps repainting without
		// returning.
		Log("thread.run()");
		do {
			Log("Device Login.");
			isLoginOK = false;
			if (RtspLoginProcess() && RtspGetMachine()) {
				isLoginOK = true;
				getCapabilityInfo();
				
				// Camera titles and the detection mask need a non-guest account.
				if(PowerUserFlag) {
					getDvrCameraInfo();
					// After an automatic relogin the mask is not fetched, so the user's unsaved
					// edits in b_MaskArea survive.
					if(DETECT_ENABLE && !AutoRelogin) {
						getDvrDetectionMaskArea();
					}
				}
				AutoRelogin = false;
								
				// Order matters: the GET leg must exist before DESCRIBE reads its reply from it,
				// and the POST leg before any request is written. SETUP runs twice, first for
				// video and then for audio; the second call returns at once when audio is
				// unsupported.
				if (RtspGetProcess() && RtspPostProcess() && RtspDescribe3Process() && RtspSetupProcess() && RtspSetupProcess()) {
					if(b_Only_Indep) { // Independent product need to set parameter "video_ch:x".all
						RtspSetParam();
					} else if(PreviewMode && b_NTSC_Video) { // NTSC video Fill-Fill
						NH = 20;
						LogT("NTSC Scale size to: +" + NH);
					}					
					RtspPlayProcess();
				}
				else {
					LogE("RTSP Failed.");
					ReLogin();
				}
			} else {
				LogE("Login Failed.");
				ReLogin();
			}
		} while(m_isRun);
		RtspSetupCnt = 0;
	}

	private boolean RtspLoginProcess() {
		// Sent on its own short-lived socket through sendCgiCmd, not on the RTSP legs.
		String strLogin = 	"Get /cgi-bin/guest/Login.cgi?  HTTP/1.1\r\n"
			+ "Accept: */* \r\n"
			+ "Accept-Language: zh-tw\r\n"
			+ "Accept-Encoding: gzip, deflate\r\n"
			+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
			+ "Connection: Keep-Alive\r\n"
			+ (auth);
		Log("RtspLoginProcess() strLogin => \n" + strLogin);
		try {
			Thread.sleep(150);
		} catch (Exception ex) {}

		byte[] data = sendCgiCmd(strLogin);
		if(data == null) return false;
		
		StringBuffer sb = ByteToString(data);
		if(isResponseErr("RtspLoginProcess", sb)) return false;

		// The product ID is wrapped in underscores so one ID cannot match inside another in the
		// fixed list, e.g. an ID of 674 matches _674_ but not _674A_.
		m_strProductID = AvtechLib.getCgiVal(sb, "Product-ID-Minor=");
		LogT("Product-ID-Minor = " + m_strProductID);
		String pidc = "_" + m_strProductID + "_";
		b_Only_Indep = "_042_046_674_674A_674L_742_793_744C_".indexOf(pidc) != -1;

		m_strUserLevel = AvtechLib.getCgiVal(sb, "User-Level=");
		// Any user level other than GUEST counts as a power user, which unlocks camera titles,
		// detection mask and hot-point clicks.
		PowerUserFlag = !m_strUserLevel.equals("GUEST");
				
		return true;
	}
	
	/**
	 * Reads the channel count and reallocates all per-channel arrays, so it must succeed before
	 * anything indexes them; a non-numeric count throws out of run.
	 */
	private boolean RtspGetMachine() {
		String strLogin = 	"Get /cgi-bin/nobody/Machine.cgi?action=get_capability "
				+ " HTTP/1.1\r\n"
				+ "Accept: */* \r\n"
				+ "Accept-Language: zh-tw\r\n"
				+ "Accept-Encoding: gzip, deflate\r\n"
				+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
				+ "Connection: Keep-Alive\r\n"
				+ (auth);
		byte[] data = sendCgiCmd(strLogin);
		if(data == null) {
			LogE("Get 'Machine info.' failed.");
			return false;
		}

		StringBuffer sb = ByteToString(data);
		if(isResponseErr("RtspGetMachine", sb)) return false;

		CH_NUM = Integer.parseInt(AvtechLib.getCgiVal(sb, "Video.Input.Num="), 10);
		InitAllChParam();
		
		return true;
	}
	
	/**
	 * Titles default to CH1..CHn until getDvrCameraInfo replaces them; all status flags start
	 * false.
	 */
	private void InitAllChParam() {
		ImgBuf = new Image[CH_NUM];
		RECORD = new boolean[CH_NUM];
		MOTION = new boolean[CH_NUM];
		ALARM = new boolean[CH_NUM];
		ONEWAY = new boolean[CH_NUM];
		SCHANGE = new boolean[CH_NUM];
		VFENCE = new boolean[CH_NUM];
		VLOSS = new boolean[CH_NUM];
		VCOVER = new boolean[CH_NUM];
		CH_TITLE = new String[CH_NUM];
		for(int i=1; i<=CH_NUM; i++) {
			CH_TITLE[i-1] = "CH" + i;
		}
		
		DvrDeviceId = new int[CH_NUM];
		DvrProtocol = new String[CH_NUM];
		DvrPTZ = new String[CH_NUM];
		HOTPOINT = new boolean[CH_NUM];
		
		IvsLeft = new int[CH_NUM];
		IvsRight = new int[CH_NUM];
		
		// IvsLine starts sized for four channels; on another count it is rebuilt and the preview
		// line, lost with the old array, is set again.
		if(CH_NUM != 4) {
			IvsLine = new int[CH_NUM][6];
			if(PANEL_BAR_HEIGHT == 0) { // Preview mode -> PeopleCounting / Motion Detection
				PreviewToSetTrackingInfo();
			}
		}
	}

	/**
	 * Decodes the reply as UTF-8, re-encodes it as Big5 and builds the string from those bytes
	 * with the platform default charset; returns null when a charset is unsupported.
	 */
	private String UTF8_To_Big5(byte[] utf8Data) {
		byte[] Big5 = null;
		String big5_Str = null;
		try {
			// ex: "\\xE7\\x89\\xB9\\xE8\\xA8\\xAD\\xE6\\x94\\xBF\\xE7\\x AB\\xA5\\xE9\\x9B\\xBB\\xE8\\xA6\\x96";
			Big5 = new String(utf8Data, "UTF-8").getBytes("Big5"); 
			big5_Str = new String(Big5); //Change big5 code to string
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return big5_Str;
	}
	
	/**
	 * Uses sendCgiCmdFull, whose buffer grows, because the camera category can be longer than the
	 * fixed 2600-byte buffer. A title that fails to parse keeps its CHn default.
	 */
	private void getDvrCameraInfo() {
		String strLogin = "Get /cgi-bin/user/Config.cgi?action=get&category=DVR.Camera.* "
				 	+ " HTTP/1.1\r\n"
					+ "Accept: */* \r\n"
					+ "Accept-Language: zh-tw\r\n"
					+ "Accept-Encoding: gzip, deflate\r\n"
					+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
					+ "Connection: Keep-Alive\r\n"
					+ (auth);
		
		byte[] data = sendCgiCmdFull(strLogin);
		if(data == null) return;
		String camStr = UTF8_To_Big5(data); // ...Fix for Chinese encode display
		if(isResponseErr("RtspGetDvrCameraInfo", camStr)) return;

		for(int i=0; i<CH_NUM; i++) {
			try {
				CH_TITLE[i] = AvtechLib.getCgiVal(camStr, "DVR.Camera.CH" + (i+1) + ".Title=");
				Log("CH_TITLE["+i+"] = " + CH_TITLE[i]);
			} catch (Exception e) {
				LogE("RtspGetDvrCameraInfo() Parse Error on: DVR.Camera.CH" + (i+1) + ".Title");
			}
		}
	}
	
	private void getCapabilityInfo() {
		// Channel list joined with %20, e.g. four channels give 1%202%203%204.
		String s = "1";
		for(int i=2; i<=CH_NUM; i++) s += "%20" + i;
		
		String strLogin = 	"Get /cgi-bin/nobody/Capability.cgi?action=get&channel="+s+" "
				 	+ " HTTP/1.1\r\n"
					+ "Accept: */* \r\n"
					+ "Accept-Language: zh-tw\r\n"
					+ "Accept-Encoding: gzip, deflate\r\n"
					+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
					+ "Connection: Keep-Alive\r\n"
					+ (auth);

		byte[] data = sendCgiCmdFull(strLogin);
		if(data == null) return;
		StringBuffer sb = ByteToString(data);
		if(isResponseErr("getCapabilityInfo", sb)) return;

		for(int i=0; i<CH_NUM; i++) {
			try {
				String iid = AvtechLib.getCgiVal(sb, "Capability.DeviceID.CH" + (i+1) + "=");
				// An empty DeviceID ends the whole method, so later channels keep HOTPOINT false
				// and clicks on them send no PTZ command.
				if(iid.equals("")) return; // Not independent device 
				
				DvrDeviceId[i] = Integer.parseInt(iid);
				DvrProtocol[i] = AvtechLib.getCgiVal(sb, "Capability.Protocol.CH" + (i+1) + "=");
				DvrPTZ[i] = AvtechLib.getCgiVal(sb, "Capability.PTZ.CH" + (i+1) + "=");
				HOTPOINT[i] = DvrPTZ[i].indexOf("HotPoint") != -1;
			} catch (Exception e) {
				LogE("getCapabilityInfo() e=" + e.toString());
			}
		}
	}
	
	/**
	 * Reads the selected channel's mask as comma-separated hex bytes into i_MaskArea, then derives
	 * every grid cell from its bit through GOTMOUSESET. More than 24 parts or bad hex ends in the
	 * catch with the mask partly filled.
	 */
	private void getDvrDetectionMaskArea() {
		String strLogin = "Get /cgi-bin/user/Config.cgi?action=get&category=DVR.Detection.CH"+i_VideoCh+".* "
				 	+ " HTTP/1.1\r\n"
					+ "Accept: */* \r\n"
					+ "Accept-Language: zh-tw\r\n"
					+ "Accept-Encoding: gzip, deflate\r\n"
					+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
					+ "Connection: Keep-Alive\r\n"
					+ (auth);

		byte[] data = sendCgiCmdFull(strLogin);
		if(data == null) return;
		StringBuffer sb = ByteToString(data);
		if(isResponseErr("getDvrDetectionMaskArea", sb)) return;

		try {
			String s = AvtechLib.getCgiVal(sb, "DVR.Detection.CH" + i_VideoCh + ".MaskArea=");
			// Each part is one byte in hex, e.g. ff gives 255, all eight cells of that byte set.
			String[] maskParts = s.split(",");
			for(int i=0; i<maskParts.length; i++) {
				i_MaskArea[i] = Integer.parseInt(maskParts[i], 16);
			}
			for(int x=0; x<b_MaskArea.length; x++) {
				b_MaskArea[x] = (GOTMOUSESET(x) > 0);
			}
		} catch (Exception e) {
			LogE("getDvrDetectionMaskArea");
		}
	}

	/**
	 * Writes each cell flag into its bit, then sends all 24 bytes as two-digit lowercase hex
	 * joined by commas; the reply is not checked.
	 */
	private void setDvrDetectionMaskArea() {
		for(int x=0; x<b_MaskArea.length; x++) {
			if(b_MaskArea[x]) {
				SETMOUSESET(x);
			} else {
				CLEARMOUSESET(x);
			}
		}
		String MaskStr = getHexString(i_MaskArea);

		String strLogin = "Get /cgi-bin/user/Config.cgi?action=set&DVR.Detection.CH"+i_VideoCh+".MaskArea=" + MaskStr +" "
				 	+ " HTTP/1.1\r\n"
					+ "Accept: */* \r\n"
					+ "Accept-Language: zh-tw\r\n"
					+ "Accept-Encoding: gzip, deflate\r\n"
					+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
					+ "Connection: Keep-Alive\r\n"
					+ (auth);
		sendCgiCmd(strLogin);
	}

	private boolean RtspGetProcess() {
		byte[] readData = new byte[TOTAL_LEN];
		int len = 0, readLen = 0, totalReadLen = 0;
		
		// The same session line is sent on the POST leg, which is what pairs the two connections
		// for the tunnel.
		m_quicktimeSessionId = AvtechLib.getQTSessionId();		

		String strLogin = "GET /live/" + mediaTypeStr + " "
				+ "HTTP/1.0\r\n"
				+ "User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n"
				+ "Accept: application/x-rtsp-tunnelled\r\n"
				+ "Pragma: no-cache\r\n"
				+ "Cache-Control: no-cache\r\n"
				+ (m_quicktimeSessionId + "\r\n");

		Log("RtspGetProcess() => GET /live/mjpeg/ch1");
		try {
			// This socket stays open after the reply: all later RTSP replies and the RTP stream
			// are read from is2.
			sc2 = new Socket(srvAddr, m_Port);
			is2 = new DataInputStream(sc2.getInputStream());
			os2 = new DataOutputStream(sc2.getOutputStream());
			os2.write(strLogin.getBytes());
			os2.flush();
			// getHeader
			while (true) {
				// Polls available() and appends what arrives until the header's terminating blank
				// line appears.
				len = is2.available();
				if (len != 0) {
					if (len > TOTAL_LEN - totalReadLen) {
						len = TOTAL_LEN - totalReadLen;
					}
					readLen = is2.read(readData, totalReadLen, len);
			
					totalReadLen += readLen;
					if (!isPacketEndCharMissing(readData, totalReadLen)) {
						break;
					}
				}
			}
			if (totalReadLen == 0) throw new Exception();
		} catch (Exception e) {
			LogE("Connection Not Found.");
			return false;
		}

		// The whole 2600-byte buffer is converted, so trailing zero chars follow the reply; only
		// the status code is checked.
		StringBuffer sb = ByteToString(readData);
		readData = null;
		if(isResponseErr("RtspGetProcess", sb)) return false;
		
		Log("RtspGetProcess() => OK");
		return true;
	}

	/**
	 * The declared Content-Length lets the later Base64-encoded RTSP requests be written as this
	 * request's body; nothing is read from this socket.
	 */
	private boolean RtspPostProcess() {
		String strRequest = "POST /live/" + mediaTypeStr + " "
				+ "HTTP/1.0\r\n"
				+ "User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n"
				+ "Content-Type: application/x-rtsp-tunnelled\r\n"
				+ "Pragma: no-cache\r\n"
				+ "Cache-Control: no-cache\r\n"
				+ "Content-Length: 32767\r\n"
				+ "Expires: Sun, 9 Jan 1972 00:00:00 GMT\r\n"
				+ (m_quicktimeSessionId + "\r\n");
		try {
			sc = new Socket(srvAddr, m_Port);
			os = new DataOutputStream(sc.getOutputStream());
			os.write(strRequest.getBytes());
			os.flush();
			Log("RtspPostProcess() OK");
		} catch (Exception e) {
			LogE("POST ERROR.");
			return false;
		}
		return true;
	}

	private boolean RtspDescribe3Process() {
		String strRequest = null;
		byte[] readData = new byte[TOTAL_LEN];
		int len = 0, readLen = 0, totalReadLen = 0;

		String urlHead = "DESCRIBE rtsp://"+m_IpAddress+":"+m_Port+"/live/"+mediaTypeStr+" RTSP/1.0\r\n";
		// DESCRIBE always uses CSeq 3; SETUP, SET_PARAMETER and PLAY count up from here.
		CSeq = 3;
		urlHead += "CSeq: " + CSeq + "\r\n";

		strRequest = Base64Coder.encodeString(new StringBuilder().append(urlHead)
				.append("Accept: application/sdp\r\n")
				.append("Bandwidth: 56000\r\n")
				.append("Accept-Language: en-US\r\n")
				.append("User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
				.append(auth).toString());

		Log("RtspDescribe3Process");
		try {
			// Requests go out on the POST leg and replies come back on the GET leg.
			os.write(strRequest.getBytes());
			os.flush();
			// getHeader.
			while (true) {
				len = is2.available();
				if (len != 0) {
					if (len > TOTAL_LEN - totalReadLen) {
						len = TOTAL_LEN - totalReadLen;
					}
					readLen = is2.read(readData, totalReadLen, len);
					totalReadLen += readLen;
					if (!isPacketEndCharMissing(readData, totalReadLen)) {
						break;
					}
				}
			}
			if (totalReadLen == 0) {
				throw new Exception();
			}
			StringBuffer sb = ByteToString(readData);
			if(isResponseErr("RtspDescribe3Process", sb)) throw new Exception();
			Log("RtspDescribe3Process => OK");
			
			// support audio
			int iStart = sb.toString().indexOf("m=video 0 RTP/AVP 26", 0);
			// The 15 skipped characters are the length of "a=control:track", so a line
			// a=control:track1 yields track 1. Video is searched after the payload-type 26 media
			// line, audio after m=audio when audio is supported; a missing line ends in the catch.
			int nStart = sb.toString().indexOf("a=control:track", iStart) + 15;
			int nEnd = sb.toString().indexOf("\r\n", nStart);
			setupTrackVideo = Integer.parseInt(sb.toString().substring(nStart, nEnd));
			Log("setupTrackVideo="+setupTrackVideo);

			if(b_AudioSupport) {
				iStart = sb.toString().indexOf("m=audio", 0);
				nStart = sb.toString().indexOf("a=control:track", iStart) + 15;
				nEnd = sb.toString().indexOf("\r\n", nStart);
				setupTrackAudio = Integer.parseInt(sb.toString().substring(nStart, nEnd));
				Log("setupTrackAudio="+setupTrackAudio);
			}
		} catch (Exception e1) {
			LogE("DESCRIBE ERROR.");
			return false;
		}
		return true;
	}

	private boolean RtspSetupProcess() {
		String strRequest = null;
		byte[] readData = new byte[TOTAL_LEN];
		int len = 0, readLen = 0, totalReadLen = 0;
		int track = 0;
		// With audio unsupported, the second call counts up and returns true without sending.
		RtspSetupCnt ++;
		if(RtspSetupCnt == 2 && !b_AudioSupport) return true;
		
		// With the default mjpeg_ulaw type no name matches exactly, so the count picks video for
		// call 1 and audio for call 2.
		if(mediaTypeStr.equals("mjpeg") || (b_AudioSupport && RtspSetupCnt == 1)) {
			track = setupTrackVideo;
		} else if(mediaTypeStr.equals("ulaw") || (b_AudioSupport && RtspSetupCnt == 2)) {
			track = setupTrackAudio;
		} else if(mediaTypeStr.indexOf("mjpeg/ch") != -1) {
			track = setupTrackVideo;	
		}
		
		String urlHead = "SETUP rtsp://"+m_IpAddress+":"+m_Port+"/live/"+mediaTypeStr+"/track"+track+" RTSP/1.0\r\n";
		CSeq ++;
		urlHead += "CSeq: " + CSeq + "\r\n";
		String sessionStr = "";
		// Only the audio SETUP carries the session ID; the first reply supplies it.
		if(RtspSetupCnt == 2) {
			sessionStr = "Session: "+m_strSessionID+"\r\n";
			Log ("sessionStr2 = " + sessionStr);			
		}
		else 
			Log("sessionStr  = " + sessionStr);
		strRequest = Base64Coder.encodeString(new StringBuilder().append(urlHead)
				.append("Transport: RTP/AVP/TCP;unicast\r\n")
				.append("x-dynamic-rate: 1\r\n")
				.append("x-transport-options: late-tolerance=2.900000\r\n")
				.append("User-Agent: QuickTime/7.4 (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
				.append("Accept-Language: en-US\r\n")
				.append(sessionStr)
				.append(auth).toString());

		try {
			os.write(strRequest.getBytes());
			os.flush();
			// getHeader
			while (true) {
				len = is2.available();
				if (len != 0) {
					if (len > TOTAL_LEN - totalReadLen) {
						len = TOTAL_LEN - totalReadLen;
					}
					readLen = is2.read(readData, totalReadLen, len);
					totalReadLen += readLen;
					if (!isPacketEndCharMissing(readData, totalReadLen)) {
						break;
					}
				}
			}
			if (totalReadLen == 0) {
				throw new Exception();
			}
			StringBuffer sb = ByteToString(readData);			

			// "Session:" plus its space is 9 characters; the ID runs to the line end and is reused
			// by SET_PARAMETER, PLAY and the channel setters.
			int nStart = sb.toString().indexOf("Session:", 0) + 9;
			int nEnd = sb.toString().indexOf("\r\n", nStart);
			m_strSessionID = sb.toString().substring(nStart, nEnd);
			
			if(isResponseErr("RtspSetupProcess-"+RtspSetupCnt, sb)) {
				Log(sb.toString().substring(0,26)+" ...");
				return false;
			}
			if(RtspSetupCnt == 2) {
				Log("RtspSetupProcess 2 OK");
				return true;
			} else {
				Log("RtspSetupProcess   OK");
			}
		} catch (Exception e1) {
			LogE("SETUP ERROR.");
			return false;
		}
		return true;
	}

	/**
	 * Tells an independent device which channels to stream: all four for i_VideoCh 0, otherwise
	 * one channel padded with five spaces, so that with its CRLF each body is 18 bytes as
	 * declared, e.g. "video_ch:2;     " plus CRLF.
	 */
	private boolean RtspSetParam() {
		String strRequest = null;
		byte[] readData = new byte[TOTAL_LEN];
		int len = 0, readLen = 0, totalReadLen = 0;

		String urlHead = "SET_PARAMETER rtsp://"+m_IpAddress+":"+m_Port+"/live/"+mediaTypeStr+"/ RTSP/1.0\r\n";
		CSeq ++;
		urlHead += "CSeq: " + CSeq + "\r\n";
		
		String setParam;
		if(i_VideoCh == 0) { // ALL
			setParam = "video_ch:1;2;3;4";
		} else { // Single CH display.
			setParam = "video_ch:" + i_VideoCh + ";     ";
		}
		
		LogT("RtspSetParam => "+setParam);
		strRequest = Base64Coder.encodeString(new StringBuilder().append(urlHead)
				.append("User-Agent: AVTECH (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
				.append("Content-type: text/parameters\r\n")
				.append("Content-length: 18\r\n")
				.append("Session: ").append(m_strSessionID).append("\r\n")
				.append(auth).append(setParam).append("\r\n\r\n").toString());
		
		// The logged copy leaves out the closing blank line.
		Log(new StringBuilder().append("RtspSetParam() strRequest => \n").append(urlHead)
				.append("User-Agent: AVTECH (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
				.append("Content-type: text/parameters\r\n")
				.append("Content-length: 18\r\n")
				.append("Session: ").append(m_strSessionID).append("\r\n")
				.append(auth).append(setParam).toString());

		try {
			os.write(strRequest.getBytes());
			os.flush();
			// Any reply ending in a blank line counts as success; its status is not checked.
			while (true) {
				len = is2.available();
				if (len != 0) {
					if (len > TOTAL_LEN - totalReadLen) {
						len = TOTAL_LEN - totalReadLen;
					}
					readLen = is2.read(readData, totalReadLen, len);
					totalReadLen += readLen;
					if (!isPacketEndCharMissing(readData, totalReadLen)) {
						break;
					}
				}
			}
			if (totalReadLen == 0) {
				throw new Exception();
			}
			// Set Parameter Success, no response string.
			Log("RtspSetParam() OK");
			readData = null;
		} catch (Exception e1) {
			LogE("SET_PARAM ERROR.");
			readData = null;
			return false;
		}
		return true;
	}

	private void RtspPlayProcess() {
		String strRequest = null;

		String urlHead = "PLAY rtsp://"+m_IpAddress+":"+m_Port+"/live/"+mediaTypeStr+" RTSP/1.0\r\n";
		CSeq ++;
		urlHead += "CSeq: " + CSeq + "\r\n";
		Log(urlHead);
		strRequest = Base64Coder.encodeString(new StringBuilder().append(urlHead)
				.append("Range: npt=0.000000-\r\n")
				.append("x-prebuffer: maxtime=2.000000\r\n")
				.append("User-Agent: AVTECH (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
				.append("Session: ").append(m_strSessionID).append("\r\n")
				.append(auth).toString());

		try {
			os.write(strRequest.getBytes());
			os.flush();
			// Set before parsing so the parse loop runs; cleared in RtspParseStream's finally
			// block and by destroy, which ends both the parse loop and run's loop.
			m_isRun = true;
			// Returns only when the stream ends or fails.
			RtspParseStream();
		} catch (Exception e) {
			LogE("PLAY ERROR.");
		}
	}

	private void RtspParseStream() {
		// Reads the GET leg in 520-byte windows. Each window is scanned for an interleave prefix,
		// the rest of that packet is read directly, and bytes past the packet end are carried into
		// the next window. Video packets of one frame are gathered in bFrameData without their
		// headers; on the last packet a JPEG header built from the first packet is put in front
		// and the image stored for CurrentCH. Audio packets are decoded and batched.
		int TRY_HEAD_LEN = 520, MAX_TEMP_FRAME_SIZE = 80000;
		byte[] remainHeadData = new byte[TRY_HEAD_LEN];
		byte[] readData = new byte[0]; // Rewrite below.
		byte[] bFrameData = new byte[MAX_TEMP_FRAME_SIZE];
		byte[] jpegHeadData = new byte[0];
		int shiftHeaderSize = -1;
		int readLen = 0, totalReadLen = 0, bodysize = 0, framesize = 0, remainLen = 0, fCount = 0, SS = 0;
		long startTime = System.currentTimeMillis(), ff = 0;
		int PacketCnt = 0, beginPos = 0;

		LogT("Video Play...");
		try {
			while (m_isRun) {
				totalReadLen = 0;
				readLen = 0;
				fCount ++;
				// A fresh window each pass; carried-over bytes from the previous packet go at its
				// start.
				byte[] headData = new byte[TRY_HEAD_LEN];
				if(remainLen > 0) {
					System.arraycopy(remainHeadData, 0, headData, 0, remainLen);	// Copy the Remain Data
					totalReadLen = remainLen;
				}
				
				// Get Header Info
				do {
					// Fills the window to exactly 520 bytes; end of stream ends streaming with an
					// IOException.
					readLen = is2.read(headData, totalReadLen, TRY_HEAD_LEN - totalReadLen);
					if(readLen == -1) break;
					totalReadLen += readLen;
				} while (totalReadLen < TRY_HEAD_LEN);

				if (readLen == -1) throw new IOException("Video data error.");

				// The result is the offset just past the four-byte prefix, where the RTP header
				// begins.
				shiftHeaderSize = RtspGetHeaderInfo(headData);
				// Without a prefix the window is dropped, and remainLen and remainHeadData keep
				// their earlier values for the next pass.
				if(shiftHeaderSize == -1) {
					Log("Can't read RTP Header.");
					continue;
				}
				
				// Rewrite Remain Data for next Frame
				if(frameSize + shiftHeaderSize < TRY_HEAD_LEN) {
					// Example: a prefix at 0 gives shiftHeaderSize 4; a packet length of 300 ends
					// at byte 304, so 520 - 300 - 4 = 216 bytes belong to the next packet. When
					// the packet reaches or passes the window end nothing is carried.
					remainLen = TRY_HEAD_LEN - frameSize - shiftHeaderSize;
					remainHeadData = new byte[remainLen];					
					System.arraycopy(headData, frameSize + shiftHeaderSize, remainHeadData, 0, remainLen);
				} else {
					remainLen = 0;
					remainHeadData = null;					
				}
				
				if(isAudioRtpPacket) {
					Log("----- Audio -----");
						
					// bodysize is the part of the packet beyond the window; an audio packet ending
					// inside the window gives 0 or less and ends the stream through the exception.
					bodysize = frameSize + shiftHeaderSize - TRY_HEAD_LEN;
					if (bodysize <= 0) throw new Exception("Audio => bodysize="+bodysize);
					
					byte[] bodyData = new byte[bodysize];
					totalReadLen = 0;
					do {
						readLen = is2.read(bodyData, totalReadLen, bodysize - totalReadLen);
						if (readLen == -1) throw new IOException("Can't read Audio data.");
						totalReadLen += readLen;
					} while(totalReadLen < bodysize);

					if (b_AudioEnable) {
						// Audio payload is the window after the RTP header plus the body, decoded
						// byte for byte through the lookup table.
						rtpHeaderSize = RtspGetHeaderSize(headData, shiftHeaderSize) + shiftHeaderSize;
						readData = new byte[TRY_HEAD_LEN - rtpHeaderSize + bodysize];
						System.arraycopy(headData, rtpHeaderSize, readData, 0, TRY_HEAD_LEN - rtpHeaderSize);
						System.arraycopy(bodyData, 0, readData, TRY_HEAD_LEN - rtpHeaderSize, bodysize);

						byte[] audioRawBufData = ulawDecode(readData);
						
						// audioBufIndex is at most 17000 before each copy, so the 20000-byte
						// buffer holds the payload whenever it is at most 3000 bytes.
						System.arraycopy(audioRawBufData, 0, audioBufData, audioBufIndex, readData.length);
						audioBufIndex += readData.length;
						// The batch gets a WAV header whose size fields getWavHeader fills, is
						// queued on m_cStreamBuffer, and a new buffer is started.
						if(audioBufIndex > (MAX_AUDIO_BUF_SIZE-3000)) {
							// Add Header
							byte[] audioUlawData = new byte[audioBufIndex];
							System.arraycopy(audioBufData, 0, audioUlawData, 0, audioBufIndex);
							byte[] audioData = new byte[WAV_HEADER.length + audioUlawData.length];
							System.arraycopy(toByteArray(getWavHeader(audioBufIndex)), 0, audioData, 0, WAV_HEADER.length);
							System.arraycopy(audioUlawData, 0, audioData, WAV_HEADER.length, audioUlawData.length);
							m_cStreamBuffer.add(audioData);

							audioBufIndex = 0;
							audioUlawData = null;
							audioBufData = new byte[MAX_AUDIO_BUF_SIZE];
						}
						
					}
				} else {
					Log("===== Video =====");
					
					bodysize = frameSize + shiftHeaderSize - TRY_HEAD_LEN;

					// A non-positive bodysize means the packet ended inside the window; readData
					// is then 520 + bodysize bytes, which is the packet's own end offset.
					if(bodysize > 0) {
						byte[] bodyData = new byte[bodysize];
						totalReadLen = 0;
						do {
							readLen = is2.read(bodyData, totalReadLen, bodysize - totalReadLen);
							if (readLen == -1) {
								throw new IOException("Video data error.");
							}
							totalReadLen += readLen;
						}while(totalReadLen < bodysize);		
						
						readData = new byte[TRY_HEAD_LEN + bodysize];
						System.arraycopy(headData, 0, readData, 0, TRY_HEAD_LEN);
						System.arraycopy(bodyData, 0, readData, TRY_HEAD_LEN, bodysize);

					} else {
						readData = new byte[TRY_HEAD_LEN + bodysize];
						System.arraycopy(headData, 0, readData, 0, TRY_HEAD_LEN + bodysize);
					}

					// First packet of a frame: the whole packet, prefix included, goes to
					// bFrameData, and beginPos marks where scan data starts after prefix, RTP
					// header and JPEG payload header. A first packet of 80000 bytes or more is
					// skipped and isFirstRtpPacket stays set.
					if (isFirstRtpPacket) {
						framesize = readData.length;
						if (framesize < MAX_TEMP_FRAME_SIZE) {
							bFrameData = new byte[MAX_TEMP_FRAME_SIZE];
							System.arraycopy(readData, 0, bFrameData, 0, framesize);
							rtpHeaderSize = RtspGetHeaderSize(readData, shiftHeaderSize);
							jpegHeadData = parseJpegPacketInfo(readData,
									shiftHeaderSize + rtpHeaderSize);
							beginPos = shiftHeaderSize + rtpHeaderSize
									+ jpegInfoPacketSize;
							isFirstRtpPacket = false;
						} else {
							LogT("framesize=" + framesize + " > MAX_TEMP_FRAME_SIZE=" + MAX_TEMP_FRAME_SIZE);
						}
					} else {
						// Later packets: the prefix is taken to sit at the window start, so the
						// RTP header is read at RSCS and only the scan data after it and the JPEG
						// payload header is appended.
						rtpHeaderSize = RtspGetHeaderSize(readData, RSCS);
						parseJpegPacketInfo(readData, RSCS + rtpHeaderSize);
						SS = RSCS + rtpHeaderSize + nextJpegInfoPacketSize;
						// Data is copied only while it fits in bFrameData; framesize counts it
						// either way.
						if (readData.length - SS < bFrameData.length - framesize) {
							System.arraycopy(readData, SS, bFrameData,
									framesize, readData.length- SS);
						}
						framesize += readData.length - SS;
					}
					// The last packet closes the frame: built JPEG header plus bFrameData from
					// beginPos to framesize.
					if (isLastRtpPacket) {
						isLastRtpPacket = false;
						isFirstRtpPacket = true;
						// jpegHeadData is null when the first packet's fragment offset was not 0,
						// and that frame is dropped.
						if(jpegHeadData == null) continue;
						PacketCnt ++;

						int JpegBodySize = framesize - beginPos;
						byte[] jpegFullData;

						m_JpegSize =jpegHeadData.length + JpegBodySize;
						jpegFullData = new byte[m_JpegSize];
						System.arraycopy(jpegHeadData, 0, jpegFullData, 0,jpegHeadData.length);
						System.arraycopy(bFrameData, beginPos, jpegFullData, jpegHeadData.length, JpegBodySize);
						jpegHeadData = null;
						bFrameData = null;

						// m_pps is frames per second from the gap since the previous frame, e.g.
						// 250 ms gives 4.
						ff = System.currentTimeMillis() - startTime;
						if (ff > 0) m_pps = (int) (1000f / ff);
						startTime = System.currentTimeMillis(); // Reset timer for regular drawImage.
						
						Log(" [Frame-"+ PacketCnt + "] - SeqNo="+ Integer.toHexString(RtpSeqNo).toUpperCase()
								+ ", JPEG-size="+ (m_JpegSize / 1000) + "K(" + m_JpegWidth + "x"
								+ m_JpegHeight + "), "+ m_pps + " fps.");
						
						// When the end marker is not last, or the size exceeds 704 x 576, the last
						// 32 bytes are searched backwards for FF D9 and the data cut just after
						// it; the cut image is shown only if it then passes, else the frame is
						// only logged.
						if(!isJpegRule(jpegFullData)) {
							// Look for the JPEG end marker near the end of the data
							int endPos = jpegFullData.length;
							int len = jpegFullData.length;
							for(int k=len; k>len-32; k--) {
								if(jpegFullData[k-2] == (byte)0xff  && jpegFullData[k-1] == (byte)0xD9) {
									endPos = k;
									break;
								}
							}
							byte[] NewJpegFullData = new byte[endPos];
							System.arraycopy(jpegFullData, 0, NewJpegFullData, 0, endPos);
							if(isJpegRule(NewJpegFullData)) {
								ImgBuf[CurrentCH-1] = new ImageIcon(NewJpegFullData).getImage();
								repaint();
							} else {
								LogT("xxxxx PHOTO-" + PacketCnt + " ERROR [" + m_JpegWidth + "x" + m_JpegHeight + "] size=" + m_JpegSize + " xxxxx, CH" + CurrentCH);
							}
						} else {
							// A well-formed first frame is not stored; from the second frame on
							// images go to ImgBuf for the channel named in the RTP extension.
							if(PacketCnt > 1) { // First Frame error!?
								ImgBuf[CurrentCH-1] = new ImageIcon(jpegFullData).getImage();
								Log("new Image ---> "+CurrentCH);
							}								
							repaint();
						}
						
						framesize = 0;
					}
				}
				System.gc();
			}
		} catch (Exception e) {
			// Any failure, including the end of the stream, marks an automatic relogin.
			LogE("ParseStream() Exception e = " + e.toString());
			AutoRelogin = true;
		} finally {
			LogT("ServerTime = " + ServerTime);
			// Clearing m_isRun also ends run's loop after this method returns.
			m_isRun = false;

			// Release parameter value
			readData = null;
			bFrameData = null;
			jpegHeadData = null;

			releaseSocketConn(); // Release Socket object.
			
			// ReLogin does not return, so on failure this thread ends up in its repaint loop.
			if(AutoRelogin) {
				ReLogin();
			}
		}
	}

	/**
	 * Shows the loading spinner, asks the page to run its reloadApplet script, then repaints once
	 * a second so the spinner turns; only an exception, such as an interrupt from destroy, leaves
	 * the loop.
	 */
	private void ReLogin() {
		try {
			showLoadingCircle = true;
			repaint();
			getAppletContext().showDocument(new URL("javascript:reloadApplet()"));
			while (true) {
				Thread.sleep(1000);
				repaint();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Closes both RTSP legs and drops the stream references so later sends on os fail in their
	 * catch blocks.
	 */
	private void releaseSocketConn() {
		// Release Socket object.
		try {
			if(sc != null) sc.close();
			if(sc2 != null) sc2.close();
		} catch (IOException e) {}
		sc = null;
		os = null;
		sc2 = null;
		is2 = null;
		os2 = null;
		
		System.gc();
	}

	public void paint(Graphics g) {
		// Nothing is drawn before start has built the back buffer.
		if(Buf_Graph == null) return;
		
		// Short local names for the tile size, bar height and panel size used by all layout sums
		// below.
		final int w = n_JpgWidth,
		h = n_JpgHeight,
		b = PANEL_BAR_HEIGHT,
		W = n_PanelWidth,
		H = n_PanelHeight;

		Buf_Graph.setColor(ColorBLACK); // inner fill black.
		Buf_Graph.fillRect(0, 0, W, H); // whole panel fill black.

		g.setColor(ColorWHITE);
		// The white border is drawn straight on the screen graphics, outside the back buffer
		// copied at (FB, FB).
		g.drawRect(0, 0, W+FB, H+FB);
		
		if(PANEL_BAR_HEIGHT > 0) {
			// Draw time meter.
			Buf_Graph.setColor(ColorWHITE);
			Buf_Graph.fillRect(FB, FB, W-FB*2, b-FB*2);
	
			Buf_Graph.setColor(ColorBLACK);
			Buf_Graph.setFont(FontTitle);
			// Until login succeeds only Loading... is shown, which also keeps the per-channel
			// arrays unread before InitAllChParam.
			if(!isLoginOK) {
				Buf_Graph.drawString("Loading...", SL, b-SB);
				g.drawImage(Buf_Img, FB, FB, this);
				return;
			}
			
			if(!ServerTime.equals("")) {
				String s = "Date Time : " + ServerTime + "   ";
	            // Only channels 1 to 4 are checked here, so these arrays need at least four
	            // entries; either trigger turns the text red.
	            if(ALARM[0] || ALARM[1] || ALARM[2] || ALARM[3]) {
	    			Buf_Graph.setColor(ColorRED);
	    			s += " Alarm Trigger! ";
	    		}
	            if(MOTION[0] || MOTION[1] || MOTION[2] || MOTION[3]) {
	    			Buf_Graph.setColor(ColorRED);
	    			s += " Motion Trigger! ";
	    		}
	            Buf_Graph.drawString(s, SL, b-SB);
			}
		}

		// Draw one of four image.
		synchronized (this) {
			// ImgBuf is null until the first successful login; overlays are drawn only after it
			// exists.
			if(ImgBuf != null) {
				drawChImages(Buf_Graph);
				if(DETECT_ENABLE) {
					for(int x=0; x<b_MaskArea.length; x++) {
						if(b_MaskArea[x]) {
							// Cell x sits at column x % DW and row x / DW; e.g. cell 35 with 44 x
							// 48 cells is drawn at (3 * 44, 2 * 48) = (132, 96).
							Buf_Graph.drawImage(IconDetection, (x%DW)*DX, (x/DW)*DY, this);
						}
					}
					if(DetectActFlag) {
						for(int x=0; x<b_MaskAreaSel.length; x++) {
							if(b_MaskAreaSel[x]) {
								Buf_Graph.drawImage(IconDetectSel, (x%DW)*DX, (x/DW)*DY, this);
							}
						}
					}
				}
				
				int x1, y1, x2, y2;
				
				// CH Title region
				if(CifFlag) { // 352x288
					// CIF titles sit in the centered 2 x 2 block, offset by one tile in each
					// direction.
					Buf_Graph.setFont(FontCHS);
					x1 = SL + w;
					y1 = h * 2+b-SB;
					x2 = SL + w * 2;
					y2 = h * 3+b-SB;
				} else { // 352x576 / 704x576
					Buf_Graph.setFont(FontCH);
		            x1 = SL;
		            y1 = h+b-SB;
		            x2 = SL+w;
		            y2 = h * 2+b-SB;
				}
	            // Cut-4 draws the first four titles at the four tile corners; single view indexes
	            // by i_VideoCh-1, so it needs a channel of at least 1.
	            if(Cut4Flag) {
					drawChString(CH_TITLE[0], x1, y1);
					drawChString(CH_TITLE[1], x2, y1);
					drawChString(CH_TITLE[2], x1, y2);
					drawChString(CH_TITLE[3], x2, y2);
				} else {
					if(CifFlag) {						
						x1 = SL + w/2;
						y1 = (h+h/2)+b-SB;
					}
					drawChString(CH_TITLE[i_VideoCh-1], x1, y1);
				}

	            // locker & V-COV & V-Loss Title region.
	            int k = i_VideoCh-1; // Selected Channel
				// Status text goes up and right of each title: 62 and 51 pixels in CIF, 140 and
				// 110 at full size.
				if(CifFlag) {
					x1 = x1 + 62;
					y1 = y1 - 51;
					x2 = x2 + 62;
					y2 = y2 - 51;
				} else {
					x1 = x1 + 140;
					y1 = y1 - 110;
					x2 = x2 + 140;
					y2 = y2 - 110;
				}
				if(Cut4Flag) {
					if(VLOSS[0]) {
						drawString("VLOSS", x1, y1);
					} else if(VCOVER[0]) {
						drawString("COV.", x1, y1);
					}
					if(VLOSS[1]) {
						drawString("VLOSS", x2, y1);
					} else if(VCOVER[1]) {
						drawString("COV.", x2, y1);
					}
					if(VLOSS[2]) {
						drawString("VLOSS", x1, y2);
					} else if(VCOVER[2]) {
						drawString("COV.", x1, y2);
					}
					if(VLOSS[3]) {
						drawString("VLOSS", x2, y2);
					} else if(VCOVER[3]) {
						drawString("COV.", x2, y2);
					}
				} else if(VLOSS[k]) {
					if(CifFlag) {
						x1 = x1 + 88;
						y1 = y1 - 58;
					} else {
						// At full size the single-channel VLOSS or COV. text is centered on the
						// image, about 30 pixels left of its middle.
						x1 = w/2 - 30;
						y1 = h/2 + b + 6;
					}
					drawString("VLOSS", x1, y1);
				} else if(VCOVER[k]) {
					if(CifFlag) {
						x1 = x1 + 88;
						y1 = y1 - 58;
					} else {
						x1 = w/2 - 30;
						y1 = h/2 + b + 6;						
					}
					drawString("COV.", x1, y1);					
				}
				
				// Event Icon mapping. Click on the edge.
				if(CifFlag) {
	            	// Icons are laid right to left, 24 pixels apart, starting 24 pixels inside
	            	// each tile's right edge: RECORD, ALARM, MOTION, ONEWAY, SCHANGE, VFENCE.
	            	// x2/y2 serve the right column and bottom row in cut-4 mode.
	            	x1 = w*2-24;
		            y1 = h*2+b-SB-20;
		            x2 = w*3-24;
		            y2 = h*3+b-SB-20;				
				} else {
			        x1 = w-24;
			        y1 = h+b-SB-20;
			        x2 = W-24;
			        y2 = H-SB-20;
				}
				
				// Single CIF view puts the icon row at the right edge of the centered image.
				if(!Cut4Flag && CifFlag) {
					x1 = W - w/2 - 24;
					y1 = h+h/2+b-SB-12;
				}
		        // rec
		        DrawIcon(RECORD, IconRecord, x1, y1, x2, y2);
		        x1 -= 24;
		        x2 -= 24;
		        // alr
		        DrawIcon(ALARM, IconAlarm, x1, y1, x2, y2);
		        x1 -= 24;
		        x2 -= 24;
		        // mot
		        DrawIcon(MOTION, IconMotion, x1, y1, x2, y2);
		        x1 -= 24;
		        x2 -= 24;
		        // one
		        DrawIcon(ONEWAY, IconOneWay, x1, y1, x2, y2);
		        x1 -= 24;
		        x2 -= 24;
		        // scg
		        DrawIcon(SCHANGE, IconSChange, x1, y1, x2, y2);
		        x1 -= 24;
		        x2 -= 24;
		        // vfc
		        DrawIcon(VFENCE, IconVFence, x1, y1, x2, y2);
		        
		        // After a hot-point click the marker shows for the next 10 repaints, counting down
		        // here.
		        if(HotPointCnt > 0) {
		        	Buf_Graph.drawImage(IconHotPoint, HotPointX, HotPointY, this);
		        	HotPointCnt --;
		        }
		        
		        Buf_Graph.setColor(ColorWHITE);
		        Buf_Graph.drawLine(0, b, n_PanelWidth, b);	// Top Line.

		        if(Cut4Flag) {
					// lLine is the middle row of the image area below the bar, pLine the middle
					// column; CIF draws a 2 x 2 grid around the centered block.
					int lLine = (H-b)/2+b-1;
					int pLine = W/2;
			        if(CifFlag) {
			        	Buf_Graph.drawLine(w, lLine-h, w*3, lLine-h);
			        	Buf_Graph.drawLine(w, lLine, w*3, lLine);
			        	Buf_Graph.drawLine(w, lLine+h+1, w*3, lLine+h+1);
			        	Buf_Graph.drawLine(pLine-w, b+h, pLine-w, b+h*3);
			        	Buf_Graph.drawLine(pLine, b+h, pLine, b+h*3);
			        	Buf_Graph.drawLine(pLine+w, b+h, pLine+w, b+h*3);
			        } else {
			        	Buf_Graph.drawLine(0, lLine, W, lLine);
			        	Buf_Graph.drawLine(pLine, b, pLine, H);
			        }
		        } else {
		        	if(CifFlag) {
		        		Buf_Graph.drawRect(w/2+FB, h/2+FB+b, w, h);
		        	}
		        }

		        // PeopleCounting Line
		        if(IVS_Flag) {
					// Lines are hidden for channels with video loss or cover, and in single view
					// only the selected channel's line is drawn.
					for (int i = 0; i < CH_NUM; i++) {
						if (IvsLine[i][5] == 1 && !VLOSS[i] && !VCOVER[i] && (Cut4Flag || i == i_VideoCh-1)) {
							if(IVS_DrawingFlag && !IVS_IsLegal) {
								Buf_Graph.setColor(ColorRED_A);
							} else {
								Buf_Graph.setColor(ColorRED);
							}
							int X1 = IvsLine[i][0];
							int Y1 = IvsLine[i][1];
							int X2 = IvsLine[i][2];
							int Y2 = IvsLine[i][3];
							int WX1 = FB;
							int WY1 = FB+b;
							int WX2 = W;
							int WY2 = H;

							// Stored lines are in a mode-dependent scale: halved in preview unless
							// being drawn, NTSC y scaled by 480/576, e.g. 552 becomes 460.
							if(PreviewMode && !IVS_DrawingFlag) {
								X1 = X1/2;
								Y1 = Y1/2;
								X2 = X2/2;
								Y2 = Y2/2;
							}
							if(b_NTSC_Video && !IVS_DrawingFlag) {
								Y1 = Y1 * 480 / 576; // NTSC video 704x480
								Y2 = Y2 * 480 / 576;
							}
							
							// Cut-4 halves the line again and moves it into its quadrant; WX/WY
							// bound the tile so DrawVertical keeps the arrow inside it.
							if(Cut4Flag) {
								X1 = X1 / 2;
								Y1 = Y1 / 2;
								X2 = X2 / 2;
								Y2 = Y2 / 2;
								WX2 = WX2/2-1;
								WY2 = WY2/2-1;
								if(CifFlag) { // 352x288
									X1 = X1 / 2 + w;
									Y1 = Y1 / 2 + h;
									X2 = X2 / 2 + w;
									Y2 = Y2 / 2 + h;									
									WX1 += w;
									WY1 += h;
									if(i == 1) {
										X1 += w;
										X2 += w;
										WX1 += w;
										WX2 += w;									
									}
									if(i == 2) {
										Y1 += h;
										Y2 += h;									
										WY1 += h;
										WY2 += h;									
									}
									if(i == 3) {
										X1 += w;
										X2 += w;
										WX1 += w;
										WX2 += w;									
										Y1 += h;
										Y2 += h;									
										WY1 += h;
										WY2 += h;									
									}
								} else {
									if(i == 1) {
										X1 += w;
										X2 += w;
										WX1 += w;
										WX2 = W;									
									}
									if(i == 2) {
										Y1 += h;
										Y2 += h;									
										WY1 += h;
										WY2 = H;									
									}
									if(i == 3) {
										X1 += w;
										X2 += w;
										WX1 += w;
										WX2 = W;									
										Y1 += h;
										Y2 += h;									
										WY1 += h;
										WY2 = H;									
									}
								}
							} else if (CifFlag){ // 352x288
								// Single CIF view halves the line and centers it with the image.
								X1 = X1 / 2 + w/2;
								Y1 = Y1 / 2 + h/2;
								X2 = X2 / 2 + w/2;
								Y2 = Y2 / 2 + h/2;
								WX1 += w/2+1;
								WY1 += h/2+1;
								WX2 -= w/2;
								WY2 -= h/2;
							}
							
							// Y values are tile-relative, so the bar height is added here.
							Buf_Graph.drawLine(X1, Y1+b, X2, Y2+b);
							DrawVertical(i, X1, Y1+b, X2, Y2+b, WX1, WY1, WX2, WY2);
						}
					}
		        }
			}
			if(showLoadingCircle) {
				int ox1 = W/2-88;
				int oy1 = (H-b)/2+b-62;				
				Buf_Graph.setColor(ColorARC);
				Buf_Graph.fillOval(ox1, oy1, 176, 124);
				Buf_Graph.setColor(ColorARC_A);
				Buf_Graph.fillArc(ox1, oy1, 176, 124, 0, OvalArc);
				// Each repaint moves the arc 18 degrees, wrapping after a full turn; ReLogin
				// repaints once a second.
				OvalArc -= 18; if (OvalArc <= -360) OvalArc = 0;
				drawChString("Loading", ox1+60, oy1+66);
			}
			// The whole composed frame is copied to the screen in one step.
			g.drawImage(Buf_Img, FB, FB, this);
		}
	}

	/**
	 * Cut-4 draws channels 1 to 4 at the four corner positions; otherwise only the selected
	 * channel at (x1, y1).
	 */
	private void DrawIcon(boolean[] EventVal, Image icon, int x1, int y1, int x2, int y2) {
		if(Cut4Flag) {
	        if(EventVal[0]) Buf_Graph.drawImage(icon, x1, y1, this);
	        if(EventVal[1]) Buf_Graph.drawImage(icon, x2, y1, this);
	        if(EventVal[2]) Buf_Graph.drawImage(icon, x1, y2, this);
	        if(EventVal[3]) Buf_Graph.drawImage(icon, x2, y2, this);
		} else {
	        if(EventVal[i_VideoCh-1]) Buf_Graph.drawImage(icon, x1, y1, this);
		}
	}
	
	
	private void DrawVertical(int ChannelId, int x1, int y1, int x2, int y2, int X1, int Y1, int X2, int Y2) {
		if(IVS_DrawingFlag && !IVS_IsLegal) { // Drawing on Panel?
			Buf_Graph.setColor(ColorBLUE_A);
		} else {
			Buf_Graph.setColor(ColorBLUE);
		}
		// getArrowXY gives at least 16 values, 8 points; the loop draws the 7 segments between
		// consecutive points.
		int arrow[] = IvsDrawLine.getArrowXY(x1, y1, x2, y2, X1, Y1, X2, Y2, Cut4Flag||CifFlag||PreviewMode, IvsLine[ChannelId][4]);
		for (int i = 0; i < 14; i += 2) {
			Buf_Graph.drawLine(arrow[i], arrow[i+1], arrow[i+2], arrow[i+3]);
		}
	}
	
	/**
	 * Black copies offset by one pixel in four directions outline the white text so it stays
	 * readable on any image.
	 */
	private void drawChString(String chStr, int x, int y) {
		Buf_Graph.setColor(ColorBLACK);
		Buf_Graph.drawString(chStr, x-1, y);
		Buf_Graph.drawString(chStr, x+1, y);
		Buf_Graph.drawString(chStr, x, y-1);
		Buf_Graph.drawString(chStr, x, y+1);
		Buf_Graph.setColor(ColorWHITE);
		Buf_Graph.drawString(chStr, x, y);
	}

	private void drawString(String str, int x, int y) {
		Buf_Graph.setColor(ColorWHITE);
		Buf_Graph.drawString(str, x, y);
	}
	
	private void drawChImages(Graphics g) {
		// Nothing is drawn until the image for CurrentCH exists and reports a width.
		if(ImgBuf[CurrentCH-1] == null || ImgBuf[CurrentCH-1].getWidth(this) < 0) return;
		final int w = n_JpgWidth, h = n_JpgHeight, b = PANEL_BAR_HEIGHT;
		
		int x1, y1, x2, y2, x3, y3, x4, y4;
		// Tiles start one pixel inside the grid lines; CIF offsets the block by one tile.
		if(CifFlag) { // 352x288
            x1 = w+1;
            y1 = b+1 + h;
            x2 = w*2+1;
            y2 = b+1 + h;
            x3 = w+1;
            y3 = b+1 + h*2;
            x4 = w*2+1;
            y4 = b+1 + h*2;			
		} else { // 352x576 / 704x576
            x1 = 1;
            y1 = b+1;
            x2 = w+1;
            y2 = b+1;
            x3 = 1;
            y3 = b+1 + h;
            x4 = w+1;
            y4 = b+1 + h;
		}
        if(Cut4Flag) {
    		if(!VLOSS[0] && !VCOVER[0]) g.drawImage(ImgBuf[0], x1, y1, w, h, this);
    		if(!VLOSS[1] && !VCOVER[1]) g.drawImage(ImgBuf[1], x2, y2, w, h, this);
    		if(!VLOSS[2] && !VCOVER[2]) g.drawImage(ImgBuf[2], x3, y3, w, h, this);
    		if(!VLOSS[3] && !VCOVER[3]) g.drawImage(ImgBuf[3], x4, y4, w, h, this);
        } else {
			if(CifFlag) {
				x1 = w/2+1;
				y1 = b+1 + h/2;				
			}
        	int k = i_VideoCh-1;
        	if(!VLOSS[k] && !VCOVER[k]) {
            	// NH stretches the single image height, 20 extra rows in NTSC preview.
            	g.drawImage(ImgBuf[k], x1, y1, w, h+NH, this);
            	Log("g.drawImage["+k+"]");
        	}
        }
	}
	
	// return shiftHeaderSize: failed => -1
	private int RtspGetHeaderInfo(byte[] data) {
		// Scans for the marker 0x24 followed by channel 0 (video) or, with audio supported,
		// channel 2 (audio). It sets frameSize from the two length bytes and RtpSeqNo from the RTP
		// sequence field, and returns the offset after the four-byte prefix, e.g. 14 for a marker
		// at index 10. Returns -1 when no marker appears before the last 7 bytes.
		for (int i = 0; i < data.length - 7; i++) {
			if (data[i] == 0x24) {
				if (data[i+1] == 0x00) {
					frameSize = (((data[i+2] & 0xFF) << 8) | (data[i+3] & 0xFF));					
					RtpSeqNo = (((data[i+6] & 0xFF) << 8) | (data[i+7] & 0xFF));
					// For video, these first two RTP header bytes flag the last packet of a frame;
					// isLastRtpPacket is not cleared here.
					if(data[i+4] == (byte) 0x80 && data[i+5] == (byte) 0x9a) {
						isLastRtpPacket = true;
					}
					if(data[i+4] == (byte) 0x90 && data[i+5] == (byte) 0x9a) {
						isLastRtpPacket = true;	// MPEG4P
					}
					isAudioRtpPacket = false;
					return i + RSCS;
				} else if (data[i+1] == 0x02 && b_AudioSupport) {
					frameSize = (((data[i+2] & 0xFF) << 8) | (data[i+3] & 0xFF));					
					RtpSeqNo = (((data[i+6] & 0xFF) << 8) | (data[i+7] & 0xFF));
					isAudioRtpPacket = true;
					return i + RSCS;
				}
			}
		}
		return -1;
	}

	// return rtpHeaderSize
	private int RtspGetHeaderSize(byte[] srcData, int startPos) {
		
		// Returns the RTP header length at startPos: 12 without extension, or 16 plus 4 times the
		// extension word count when bit 0x10 of the first byte is set, e.g. 10 words give 56.
		// Returns 0 for short data or a bad header. Walking the extension also records channel,
		// server time, status flags and counting data.
		if (srcData.length < startPos + 12) {
			LogE("srcData.length=" + srcData.length);
			return 0;
		}

		// extension bit exists
		if ((srcData[startPos] & 0x10) == 0x10) {
			// An extension needs at least 43 bytes from startPos before it is parsed.
			if (srcData.length < startPos + 43) {
				LogE("extension srcData.length=" + srcData.length);
				return 0;
			}

			byte[] data = new byte[srcData.length - startPos];
			System.arraycopy(srcData, startPos, data, 0, srcData.length- startPos);

			int iSize = ((data[12] & 0xFF) << 24) |
						((data[13] & 0xFF) << 16) |
						((data[14] & 0xFF) << 8)  |
						(data[15] & 0xFF);

			// Extension length is in 4-byte words and is capped at 512 bytes.
			int extSize = iSize * 4;
			if(extSize > 512) { // Header size check.
				LogE("extSize=" + extSize);
				return 0;
			}

			
			// Each block starts FF FE, two length bytes, then 0F and a subtype: 00 channel, 01
			// time, 02 status text, 0F counting. After a block i jumps past it, and the loop adds
			// one more.
			for (int i = 16; i < extSize; i++) {

				// Channel extension
				if (inRange(data, i, 14)
					&& (data[i] & 0xFF) == 0xFF
					&& (data[i+1] & 0xFF) == 0xFE
					&& (data[i+4] & 0xFF) == 0x0F
					&& (data[i+5] & 0xFF) == 0x00) {
						
					int len = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
					// Channel is the low 5 bits of the block's byte 13; a value outside 1..CH_NUM
					// rejects the whole header.
					int getCH = data[i+13] & 0x1F;
					if(getCH < 1 || getCH > CH_NUM) return 0;
					CurrentCH = getCH;
					i = i + len + 2;
				}

				// Time extension
				if (inRange(data, i, 10)
						&& (data[i] & 0xFF) == 0xFF
						&& (data[i+1] & 0xFF) == 0xFE
						&& (data[i+4] & 0xFF) == 0x0F
						&& (data[i+5] & 0xFF) == 0x01) {
					int len = ((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF);
					
					long iSec = ((data[i+6] & 0xFF) << 24) | // unsigned int.
										  ((data[i+7] & 0xFF) << 16) |
										  ((data[i+8] & 0xFF) << 8)  |
										  (data[i+9] & 0xFF);
					// Seconds are multiplied by 1000 for Date, which counts milliseconds.
					ServerTime = df.format(new Date(iSec*1000));
					
					i = i + len + 2;
				}

				// Application STATUS_SET for DI Trigger and Motion Detection Trigger
				if (inRange(data, i, 6)
						&& (data[i] & 0xFF) == 0xFF
						&& (data[i+1] & 0xFF) == 0xFE
						&& (data[i+4] & 0xFF) == 0x0F
						&& (data[i+5] & 0xFF) == 0x02) {
					// The length field also counts 4 header bytes, hence the minus 4; the status
					// text is parsed only when all of it lies inside the data.
					int len = (((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF)) - 4; // 4(0xff,fd,subtype1, subtype2)
					if (len < 0) return 0;

					if(data.length >= i+6+len) {
						byte[] triggerData = new byte[len];
						System.arraycopy(data, i+6, triggerData, 0, len);  
						parseTriggerInfo(triggerData);
	
						i = i + len + 2 + 4; // 0xff, 0xfe+subtype => 4
					}
				}			
	
				// Application METADATA_SET for People counting
				if (inRange(data, i, 7)
						&& (data[i] & 0xFF) == 0xFF
						&& (data[i+1] & 0xFF) == 0xFE
						&& (data[i+4] & 0xFF) == 0x0F
						&& (data[i+5] & 0xFF) == 0x0F) {

					// Byte 6 counts the records. Type 0x10 records (12 bytes) carry channel,
					// display flag, direction and line end points; type 0x11 records (10 bytes)
					// carry two 27-bit counters. Other record types leave j unchanged.
					int len = (((data[i + 2] & 0xFF) << 8) | (data[i + 3] & 0xFF)) - 4; // 4(0xff,fd,subtype1, subtype2)
					if (len < 0) return 0;
					int pcc = data[i+6] & 0xFF;
					int j = i+7;
					int pCH, pDisplay, pLtoR, x1, y1, x2, y2;
					
					for(int p=0; p<pcc; p++) {
						if(inRange(data, j, 12) && (data[j] & 0xFF) == 0x10) {
							pCH = data[j+1] & 0xFF;
							pDisplay = data[j+2] & 0xFF;
							pLtoR = data[j+3] & 0xFF; 
							x1 = ((data[j+4] & 0xFF) << 8) + (data[j+5] & 0xFF);
							y1 = ((data[j+6] & 0xFF) << 8) + (data[j+7] & 0xFF);
							x2 = ((data[j+8] & 0xFF) << 8) + (data[j+9] & 0xFF);
							y2 = ((data[j+10] & 0xFF) << 8) + (data[j+11] & 0xFF);
	
							// Lines for channels beyond the array sizes are ignored.
							if(pCH >= 1 && pCH <= CH_NUM && pCH <= IvsLine.length) {
								SetTrackingInfo(pCH, x1, y1, x2, y2, pLtoR, pDisplay);
							}
							j = j + 12;
						}
						
						if(inRange(data, j, 10) && (data[j] & 0xFF) == 0x11) {
							pCH = data[j+1] & 0xFF;
							if(pCH >= 1 && pCH <= IvsLeft.length && pCH <= IvsRight.length) {
								// Only 3 bits of the top byte are kept, so each counter is 27
								// bits.
								IvsLeft[pCH-1] = ((data[j+2] & 0x07) << 24) + ((data[j+3] & 0xFF) << 16) + ((data[j+4] & 0xFF) << 8 )+(data[j+5] & 0xFF);
								IvsRight[pCH-1] = ((data[j+6] & 0x07) << 24) + ((data[j+7] & 0xFF) << 16) + ((data[j+8] & 0xFF) << 8 )+(data[j+9] & 0xFF);
							}
							j = j + 10;
						}						
					}
					i = i + len + 2;
				}
			}

			if(extSize > 0) {
				return 12 + 4 + extSize; // 16
			} else {
				return 12; // no extension
			}
		}

		return 12; // no extension
	}

	/**
	 * True when count bytes from pos lie inside data; comparing against length - count keeps the
	 * sum from overflowing.
	 */
	private static boolean inRange(byte[] data, int pos, int count) {
		return pos >= 0 && count >= 0 && pos <= data.length - count;
	}

	/**
	 * The status text holds entries such as MOTION:<16 digits>; each list is parsed into its flag
	 * array.
	 */
	private void parseTriggerInfo(byte[] triggerData) {
		StringBuffer triggerStr = ByteToString(triggerData);
			
		parseTriggerVal(triggerStr, RECORD, "RECORD:");
		parseTriggerVal(triggerStr, MOTION, "MOTION:");
		parseTriggerVal(triggerStr, ALARM, "ALARM:");
		parseTriggerVal(triggerStr, ONEWAY, "ONEWAY:");
		parseTriggerVal(triggerStr, SCHANGE, "SCHANGE:");
		parseTriggerVal(triggerStr, VFENCE, "VFENCE:");
		parseTriggerVal(triggerStr, VLOSS, "VLOSS:");
		parseTriggerVal(triggerStr, VCOVER, "VCOVER:");
	}

	/**
	 * The value must be exactly 16 characters, one per channel with channel 1 last:
	 * MOTION:0000000000000101 sets channels 1 and 3. Any other length clears all flags.
	 */
	private void parseTriggerVal(StringBuffer srcString, boolean[] TriggerEvent, String TriggerStr) {
		String EVENT_Str = getTriggerVal(srcString, TriggerStr);
		if(!EVENT_Str.equals("") && EVENT_Str.length() == 16) {
			for (int i = 0; i < CH_NUM; i++) {
				TriggerEvent[i] = EVENT_Str.substring(15-i, 16-i).equals("1");
			}
		} else {
			for (int i = 0; i < CH_NUM; i++) {
				TriggerEvent[i] = false;
			}			
		}
	}
	
	private byte[] parseJpegPacketInfo(byte[] data, int jBegin) {
		// Reads the 8-byte JPEG payload header at jBegin: 24-bit fragment offset, type, Q, and
		// width and height in 8-pixel units.
		if (data.length < jBegin + 8) {
			return null;
		}
		int RSHS = 8; // ReadStreamHeaderSize

		int Offset = ((data[jBegin + 1] & 0xFF) << 16)
				| ((data[jBegin + 2] & 0xFF) << 8) | (data[jBegin + 3] & 0xFF);
		int Type = data[jBegin + 4] & 0xFF;
		int type = Type & 1;
		int Q = data[jBegin + 5] & 0xFF;
		// Example: a width byte of 88 gives 704 and a height byte of 72 gives 576; 0 stands for
		// 2048.
		int width = (data[jBegin + 6] & 0xFF) * 8;
		if(width == 0) width = 2048;
		m_JpegWidth = width;
		int height = (data[jBegin + 7] & 0xFF) * 8;
		if(height == 0) height = 2048;
		m_JpegHeight = height;
		byte[] qtables = new byte[0]; // default value
		int qtlen = 0, dri = 0;

		// Types above 63 add a 4-byte restart header with the restart interval.
		if (Type > 63) {
			if (data.length < RSHS + 4) {
				return null;
			}
			int RestartInterval = ((data[jBegin + RSHS] & 0xFF) << 8)
					| (data[jBegin + RSHS + 1] & 0xFF);
			dri = RestartInterval;
			RSHS = RSHS + 4;
		}

		// Q above 127 in a frame's first packet adds an in-band table header; only MBZ 0 is read,
		// and Length counts the table bytes that follow.
		if (Offset == 0 && Q > 127) {
			if (data.length < RSHS + 4) {
				return null;
			}
			int MBZ = data[jBegin + RSHS] & 0xFF;
			if (MBZ == 0) {
				int Length = ((data[jBegin + RSHS + 2] & 0xFF) << 8)
						| (data[jBegin + RSHS + 3] & 0xFF);
				RSHS = RSHS + 4;
				qtlen = Length;
				qtables = new byte[qtlen];
				System.arraycopy(data, jBegin + RSHS, qtables, 0, qtlen);
				RSHS = RSHS + Length;
			}
		}
		// Offset 0 sets jpegInfoPacketSize and returns a full JPEG header; other offsets set
		// nextJpegInfoPacketSize and return null.
		if (Offset == 0) {
			jpegInfoPacketSize = RSHS;
			return toByteArray(createJPEGHeader(type, width, height, qtables, qtlen, dri));
		} else if (Offset > 0) {
			nextJpegInfoPacketSize = RSHS;
			return null;			
		}
		return null;
	}

	private int[] createJPEGHeader(int type, int w, int h, byte[] qtables, int qtlen, int dri) {
		// Builds SOI, a JFIF APP0, an optional restart interval, one or two quantization tables, a
		// baseline SOF for three components, four Huffman tables and an SOS into an int array that
		// toByteArray cuts to bytes.
		int[] mJPEGHeader = new int[629];
		int ptr = 0;

		// More than 64 table bytes means two tables split in half: e.g. 128 bytes give two 64-byte
		// tables with ids 0 and 1.
		int numQtables = qtlen > 64 ? 2 : 1;

		// Start of Image
		mJPEGHeader[ptr++] = 0xFF;
		mJPEGHeader[ptr++] = 0xD8;

		// JFIF APP0 Segment Marker
		mJPEGHeader[ptr++] = 0xFF;
		mJPEGHeader[ptr++] = 0xE0;
		// Length
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 0x10;
		// 'JFIF'
		mJPEGHeader[ptr++] = 0x4A;
		mJPEGHeader[ptr++] = 0x46;
		mJPEGHeader[ptr++] = 0x49;
		mJPEGHeader[ptr++] = 0x46;
		mJPEGHeader[ptr++] = 0x0;
		// Version
		mJPEGHeader[ptr++] = 0x01;
		mJPEGHeader[ptr++] = 0x01;
		// Density
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 0x01;
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 0x01;
		// No thumbnail
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 0x0;

		// The restart segment is written only when the payload header carried a non-zero interval.
		if (dri > 0) {
			// Define Restart Interval
			mJPEGHeader[ptr++] = 0xFF;
			mJPEGHeader[ptr++] = 0xDD;
			// Length
			mJPEGHeader[ptr++] = 0x0;
			mJPEGHeader[ptr++] = 0x4;
			// Restart Interval
			mJPEGHeader[ptr++] = dri >> 8;
			mJPEGHeader[ptr++] = dri;
		}

		// Define Quantization Table(s)
		int tableSize = (numQtables == 1) ? qtlen : qtlen / 2;
		// The segment length byte is table size plus 3, e.g. 67 for a 64-byte table.
		mJPEGHeader[ptr++] = 0xFF;
		mJPEGHeader[ptr++] = 0xDB;
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = tableSize + 3;
		mJPEGHeader[ptr++] = 0x00;
		for (int i = 0; i < tableSize; i++) {
			mJPEGHeader[ptr++] = qtables[i];
		}

		if (numQtables > 1) {
			tableSize = qtlen - qtlen/2;
			mJPEGHeader[ptr++] = 0xFF;
			mJPEGHeader[ptr++] = 0xDB;
			mJPEGHeader[ptr++] = 0x0;
			mJPEGHeader[ptr++] = tableSize + 3;
			mJPEGHeader[ptr++] = 0x01;
			for (int i = 0; i < tableSize; i++) {
				mJPEGHeader[ptr++] = qtables[i + tableSize];
			}
		}		
		
		// Start Of Frame
		mJPEGHeader[ptr++] = 0xFF;
		mJPEGHeader[ptr++] = 0xC0;
		// Length
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 0x11;
		// Precision
		mJPEGHeader[ptr++] = 0x8;
		// Height
		mJPEGHeader[ptr++] = h >> 8;
		mJPEGHeader[ptr++] = h;
		// Width
		mJPEGHeader[ptr++] = w >> 8;
		mJPEGHeader[ptr++] = w;
		// Number of components
		mJPEGHeader[ptr++] = 0x3;
		// Y
		mJPEGHeader[ptr++] = 0x1;	
		// Luma sampling is 2x2 for type 1 and 2x1 otherwise; both chroma components are 1x1.
		mJPEGHeader[ptr++] = (type == 1) ? 0x22 : 0x21;
		mJPEGHeader[ptr++] = 0x0;
		// Cb
		mJPEGHeader[ptr++] = 0x2;
		mJPEGHeader[ptr++] = 0x11;
		mJPEGHeader[ptr++] = (numQtables == 1) ? 0x0 : 0x1;
		// Cr
		mJPEGHeader[ptr++] = 0x3;
		mJPEGHeader[ptr++] = 0x11;
		mJPEGHeader[ptr++] = 0x1;

		// Define Huffman Table(s)
		int hufSize = lum_dc_codelens.length + lum_dc_symbols.length + 5;
		// Each table segment is its codelens and symbols plus 5 bytes of marker, length and class.
		int[] hufData = createHuffmanHeader(lum_dc_codelens, lum_dc_codelens.length,
				lum_dc_symbols, lum_dc_symbols.length, 0, 0, hufSize);
		for (int i = 0; i < hufSize; i++) {
			mJPEGHeader[ptr++] = hufData[i];
		}

		hufSize = lum_ac_codelens.length + lum_ac_symbols.length + 5;
		hufData = createHuffmanHeader(lum_ac_codelens, lum_ac_codelens.length,
				lum_ac_symbols, lum_ac_symbols.length, 0, 1, hufSize);
		for (int i = 0; i < hufSize; i++) {
			mJPEGHeader[ptr++] = hufData[i];
		}

		hufSize = chm_dc_codelens.length + chm_dc_symbols.length + 5;
		hufData = createHuffmanHeader(chm_dc_codelens, chm_dc_codelens.length,
				chm_dc_symbols, chm_dc_symbols.length, 1, 0, hufSize);
		for (int i = 0; i < hufSize; i++) {
			mJPEGHeader[ptr++] = hufData[i];
		}

		hufSize = chm_ac_codelens.length + chm_ac_symbols.length + 5;
		hufData = createHuffmanHeader(chm_ac_codelens, chm_ac_codelens.length,
				chm_ac_symbols, chm_ac_symbols.length, 1, 1, hufSize);
		for (int i = 0; i < hufSize; i++) {
			mJPEGHeader[ptr++] = hufData[i];
		}
		hufData = null;

		// When the header has reached exactly 609 entries, a restart segment with interval 0 is
		// added before the scan header.
		if(ptr==609) {
			// Restart Interval
			mJPEGHeader[ptr++] = 0xFF;
			mJPEGHeader[ptr++] = 0xDD;
			mJPEGHeader[ptr++] = 0x0;
			mJPEGHeader[ptr++] = 0x4;
			mJPEGHeader[ptr++] = 0x0;
			mJPEGHeader[ptr++] = 0x0;
		}
		
		// Start of Scan
		mJPEGHeader[ptr++] = 0xFF;
		// Scan header for three components with spectral range 0 to 63.
		mJPEGHeader[ptr++] = 0xDA;
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 12;
		mJPEGHeader[ptr++] = 3;
		
		mJPEGHeader[ptr++] = 0x01;
		mJPEGHeader[ptr++] = 0x00;
		mJPEGHeader[ptr++] = 0x02;
		mJPEGHeader[ptr++] = 0x11;
		
		mJPEGHeader[ptr++] = 0x03;
		mJPEGHeader[ptr++] = 0x11;
		mJPEGHeader[ptr++] = 0x0;
		mJPEGHeader[ptr++] = 0x3F;
		mJPEGHeader[ptr++] = 0x0;

		return mJPEGHeader;
	}

	private int[] createHuffmanHeader(int[] codelens, int ncodes, int[] symbols, int nsymbols, int tableNo, int tableClass, int sizeByte) {
		// sizeByte must equal ncodes + nsymbols + 5: marker, two length bytes and the class byte.
		int[] huffman = new int[sizeByte];
		int p = 0;
		huffman[p++] = 0xFF;
		huffman[p++] = 0xC4;
		huffman[p++] = 0x0;
		// The length counts itself and the class byte but not the marker, hence 3 plus the table
		// data.
		huffman[p++] = 3 + ncodes + nsymbols;
		huffman[p++] = (tableClass << 4) | tableNo;
		for (int i = 0; i < ncodes; i++) {
			huffman[p++] = codelens[i];
		}
		for (int i = 0; i < nsymbols; i++) {
			huffman[p++] = symbols[i];
		}
		return huffman;
	}

	private boolean isJpegRule(byte[] data) {
		int len = data.length;
		// Accepts data starting FF D8 and ending FF D9, and only while the last parsed frame is at
		// most 704 x 576.
		if (data[0] == -1 && data[1] == -40 && data[len-2] == -1 && data[len-1] == -39 && m_JpegWidth <= 704 && m_JpegHeight <= 576) { // 0xFF, 0xD8
			return true;
		}

		return false;
	}

	private int[] getWavHeader(int Subchunk2Size) {
		// Copies WAV_HEADER and patches the low two bytes of the two size fields, little-endian:
		// offsets 4-5 get Subchunk2Size + 36, offsets 40-41 get Subchunk2Size. E.g. 17200 gives
		// 17236 = 0x4354, stored as 0x54, 0x43.
		int[] wavHeader = new int[WAV_HEADER.length];
		for (int i=0; i<WAV_HEADER.length; i++) {
			if (i==4)
				wavHeader[i] = (Subchunk2Size+36) & 0xFF;
			else if (i==5)
				wavHeader[i] = (((Subchunk2Size+36) >> 8)& 0xFF);
			else if (i==40)
				wavHeader[i] = (Subchunk2Size) & 0xFF;
			else if (i==41)
				wavHeader[i] = (Subchunk2Size >> 8)& 0xFF;
			else
				wavHeader[i] = WAV_HEADER[i];
		}
		return wavHeader;
	}

	private byte[] ulawDecode(byte[] data) {
		byte[] tmpData = new byte[data.length];
		int iTmp = 0;
		for (int i=0; i<data.length; i++) {
			iTmp = data[i];
			// The byte is taken as unsigned 0..255 to index ulaw_mapTable.
			if (iTmp < 0) iTmp = data[i] + 256;
			tmpData[i] = (byte)ulaw_mapTable[iTmp];
		}
		return tmpData;
	}

	private byte[] sendCgiCmd(String strCmdCgi) {
		// One request per new socket; reads until a blank line ends the headers, keeping at most
		// 2600 bytes, and returns only the bytes read. Returns null on any exception, and LogS
		// then also clears the main thread reference.
		byte[] readData = new byte[TOTAL_LEN];
		int len = 0, readLen = 0, totalReadLen = 0;
		Socket v_sc = null;
		DataInputStream v_is;
		DataOutputStream v_os;
		try {
			v_sc = new Socket(srvAddr, m_Port);
			v_is = new DataInputStream(v_sc.getInputStream());
			v_os = new DataOutputStream(v_sc.getOutputStream());

			v_os.write(strCmdCgi.getBytes());
			v_os.flush();

			// Read response.
			while (true) {
				// The loop ends only once the blank line has arrived.
				len = v_is.available();
				if (len != 0) {
					if (len > TOTAL_LEN - totalReadLen) {
						len = TOTAL_LEN - totalReadLen;
					}
					readLen = v_is.read(readData, totalReadLen, len);
					totalReadLen += readLen;
					if (!isPacketEndCharMissing(readData, totalReadLen))
						break;
				}
			}
	
			byte[] resultData = new byte[totalReadLen];
			System.arraycopy(readData, 0, resultData, 0, totalReadLen);
			v_is.close();
			v_os.close();
			v_sc.close();
			if(totalReadLen == 0) return null;
			
			return resultData;
		} catch (SecurityException ex) {
			LogS("SecurityException => " + ex.toString());
			ex.printStackTrace();
		} catch (Exception e) {
			LogS("Socket => " + e.toString());
			e.printStackTrace();
		} finally {
			try { if(v_sc != null) v_sc.close(); } catch (IOException e) {}
		}
		return null;
	}

	private byte[] sendCgiCmdFull(String strCmdCgi) {
		// Works like sendCgiCmd, but the buffer grows as data arrives and reading stops as soon as
		// a chunk ends in a newline byte, so bodies past the headers are kept.
		byte[] readData = new byte[4800];
		int len = 0, readLen = 0, totalReadLen = 0;
		Socket v_sc = null;
		DataInputStream v_is;
		DataOutputStream v_os;
		try {
			v_sc = new Socket(srvAddr, m_Port);
			v_is = new DataInputStream(v_sc.getInputStream());
			v_os = new DataOutputStream(v_sc.getOutputStream());

			v_os.write(strCmdCgi.getBytes());
			v_os.flush();

			// Read response.
			while (true) {
				len = v_is.available();
				if (len != 0) {
					if (len > readData.length - totalReadLen) {
						// Grows to exactly what has been read plus what is now available.
						readData = Arrays.copyOf(readData, totalReadLen + len);
					}
					readLen = v_is.read(readData, totalReadLen, len);
					totalReadLen += readLen;
					if(readData[totalReadLen-1] == '\n') {
						break;
					}
				}
			}
	
			byte[] resultData = new byte[totalReadLen];
			System.arraycopy(readData, 0, resultData, 0, totalReadLen);
			v_is.close();
			v_os.close();
			v_sc.close();
			if(totalReadLen == 0) return null;
			
			return resultData;
		} catch (Exception e) {
			LogS("Socket => " + e.toString());
		} finally {
			try { if(v_sc != null) v_sc.close(); } catch (IOException e) {}
		}
		return null;
	}
	
	/**
	 * Each byte becomes one char with sign extension, so bytes above 0x7F become chars from 0xFF80
	 * up.
	 */
	private StringBuffer ByteToString(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			sb.append((char) data[i]);
		}
		return sb;
	}

	private boolean isResponseErr(String funcName, StringBuffer sb) {
		// The status code sits at characters 9-11 of a status line such as "HTTP/1.1 200 OK" or
		// "RTSP/1.0 200 OK".
		if(sb.toString().substring(9, 12).equals("200")) return false;
		LogE("Response Error from " + funcName + "() => \n" + sb);
		return true;
	}

	private boolean isResponseErr(String funcName, String sb) {
		if(sb.substring(9, 12).equals("200")) return false;
		LogE("Response Error from " + funcName + "() => \n" + sb);
		return true;
	}

	/**
	 * The value runs from just after the key to the next semicolon.
	 */
	private String getTriggerVal(StringBuffer sb, String parStr) {
		if(sb.toString().indexOf(parStr) == -1) {
			return "";
		} else {
			int nStart = 0, nEnd = 0;
			nStart = sb.toString().indexOf(parStr) + parStr.length();
			nEnd = sb.toString().indexOf(";", nStart);
			return sb.toString().substring(nStart, nEnd);
		}
	}
	
	/**
	 * Stays true until CR LF CR LF appears within the first totalReadLen bytes.
	 */
	private boolean isPacketEndCharMissing(byte[] data, int totalReadLen) {
		for (int i = 3; i < totalReadLen; i++) {
			if (data[i - 3] == '\r'
					&& data[i - 2] == '\n'
					&& data[i - 1] == '\r'
					&& data[i] == '\n') {
				return false;
			}
		}
		return true;
	}

	
	
	/* ---------------------------------------------------------------------------------------------------------- */
	/* For debug and log function only. */
	public void showPacketHexString(byte[] data, String txtStr, int StartPoint, int EndPoint) {
		// Debug dump of a byte range, 16 bytes per line.
		String hexStr = "";
		int j = 0;
		for (int i = StartPoint; i < EndPoint; i++) {
			hexStr += " " + toHexString(data[i]);
			if(j%16 == 15) hexStr += "\n";
			j++;
		}
		System.out.println("\n\n============================= Start ["+ txtStr +"] ================================");
		System.out.println(hexStr);
		System.out.println("============================== End ["+ txtStr +"] =================================\n\n");
	}

	public void showPacketHexString(byte[] data, String txtStr) {
		String hexStr = "";
		for (int i = 0; i < data.length; i++) {
			hexStr += " " + toHexString(data[i]);
			if(i%16 == 15) hexStr += "\n";
		}
		System.out.println("\n\n============================= Start ["+ txtStr +"] ================================");
		System.out.println(hexStr);
		System.out.println("============================== End ["+ txtStr +"] =================================\n\n");
	}

	/**
	 * Two uppercase hex digits of the byte.
	 */
	private static String toHexString(byte b) {
		return new StringBuilder().append("0123456789ABCDEF".charAt(0xf & b >> 4))
				.append("0123456789ABCDEF".charAt(b & 0xf)).toString();
	}

	/**
	 * Two lowercase digits per int, comma-separated; only the low byte counts, e.g. {1, 255} gives
	 * 01,ff.
	 */
	private String getHexString(int[] data) {
		String hexStr = "";
		for (int i = 0; i < data.length; i++) {
			if(i > 0) hexStr += ",";
			hexStr += toHexString(data[i]);
		}
		return hexStr;
	}

	private static String toHexString(int b) {
		return new StringBuilder().append("0123456789abcdef".charAt(0xf & b >> 4))
				.append("0123456789abcdef".charAt(b & 0xf)).toString();
	}

	/**
	 * Keeps the low 8 bits of each int, so header values like 0xFF become -1.
	 */
	private byte[] toByteArray(int[] data) {
		byte[] nByte = new byte[data.length];
		for(int i=0; i<data.length; i++) {
			nByte[i] = (byte)data[i];
		}
		return nByte;
	}
	
	/**
	 * Discards its message; only the argument string is built.
	 */
	private void Log(String str) {
	}
	
	private void LogT(String str) {
		System.out.println(str);
	}
	
	private void LogE(String str) {
		System.err.println(str);
	}
	
	/**
	 * Also clears the main thread reference, so destroy no longer interrupts it.
	 */
	private void LogS(String str) {
		System.out.println(str);
		if(thread != null) {
			thread = null;
		}
	}
	/* ---------------------------------------------------------------------------------------------------------- */

	public void stop() {
		// Streaming keeps running here; only destroy stops it.
		LogT("Applet stop()");
	}

	/**
	 * Clears m_isRun and interrupts the three threads, turns audio off if it is on, then removes
	 * all components on the Swing event thread and waits for that.
	 */
	public void destroy() {
		LogT("Applet destroy()");
		try {
			m_isRun = false; // the stream loop ends and closes its sockets
			if(thread != null) thread.interrupt();
			if(threadPlayWave != null) threadPlayWave.interrupt();
			if(threadFullSequence != null) threadFullSequence.interrupt();
			thread = null;
			threadPlayWave = null;
			threadFullSequence = null;
			if(b_AudioEnable) AudioOff(0);
			System.gc();
					
			// This method remove all applet object.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					getContentPane().removeAll();
				}
			});
		}
		catch (Exception e) {
			LogE(e.toString());
		}
	}

	/**
	 * Needs a single selected channel; builds the serial command from the click through AvtechLib
	 * and sets the marker to show for 10 repaints at (x - 10, y + 10) before sending.
	 */
	private boolean setDvrPtzHotPoint(int x, int y) {
		if(i_VideoCh < 1) return false;
		
		int devId = DvrDeviceId[i_VideoCh-1];
		String strCmd = "Get /cgi-bin/user/Serial.cgi?action=write&device=SLAVE&channel=" + i_VideoCh + "&data=";
		strCmd += AvtechLib.getDvrPtzHotPointStr(x, y, n_JpgWidth, n_JpgHeight, devId);
		strCmd += " "
			+ " HTTP/1.1\r\n"
			+ "Accept: */* \r\n"
			+ "Accept-Language: zh-tw\r\n"
			+ "Accept-Encoding: gzip, deflate\r\n"
			+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
			+ "Connection: Keep-Alive\r\n"
			+ auth;
		
		HotPointCnt = 10;
		HotPointX = x-10;
		HotPointY = y+10;
		
		byte[] data = sendCgiCmd(strCmd);
		if(data == null) return false;
		
		StringBuffer sb = ByteToString(data);
		if(isResponseErr("setDvrPtzHotPoint", sb)) return false;

		return true;
	}

	/**
	 * Turns the drag rectangle into grid cells: corners divided by cell size, the larger end
	 * rounded up when it falls inside a cell, then every cell in [dx1, dx2) x [dy1, dy2) marked.
	 * With 44 x 48 cells, (50, 10) to (100, 100) marks columns 1-2 and rows 0-2.
	 */
	private void getMouseSel() {
		int dx1 = DetectX1/DX;
		int dy1 = DetectY1/DY;
		int dx2 = DetectX2/DX;
		int dy2 = DetectY2/DY;
		int xx, yy;
		
		if(dx1 > dx2) {
			xx = dx1;
			dx1 = dx2;
			dx2 = xx;
			if(DetectX1%DX > 0) dx2 ++;
		} else {
			if(DetectX2%DX > 0) dx2 ++;
		}
		if(dy1 > dy2) {
			yy = dy1;
			dy1 = dy2;
			dy2 = yy;
			if(DetectY1%DY > 0) dy2 ++;
		} else {
			if(DetectY2%DY > 0) dy2 ++;
		}
		b_MaskAreaSel = new boolean[DW*DH];
		for(int i=dx1; i<dx2; i++) {
			for(int j=dy1; j<dy2; j++) {
				int x = i +  j * DW;
				if(x >= 0 && x < DW * DH) {
					b_MaskAreaSel[x] = true;
				}
			}
		}
	}

	/**
	 * Cell x is bit x % 8 of byte x / 8, with bytes swapped in pairs: byte 0 maps to index 1, 1 to
	 * 0, 2 to 3, and so on; e.g. cell 10 is bit 2 of i_MaskArea[0].
	 */
	private int GOTMOUSESET(int x){
		return i_MaskArea[x/8+(x/8%2 > 0 ? -1 : 1)] & (1 << x%8);
	}

	private void SETMOUSESET(int x){
		i_MaskArea[x/8+(x/8%2 > 0 ? -1 : 1)] |= 1 << x%8;
	}

	private void CLEARMOUSESET(int x){
		i_MaskArea[x/8+(x/8%2 > 0 ? -1 : 1)] &= ~(1 << x%8);
	}
	
	
	// For AvtechLib Bridge
	public boolean getAudioEnable() {
		// Called from the page script; the userId arguments in these methods are not used.
		return b_AudioEnable;
	}

	public int AudioOn(int userId) {
		// Only sets the flag; the parse loop decodes audio from the next audio packet on.
		b_AudioEnable = true;
		return 1;
	}

	public int AudioOff(int userId) {
		// Drops any partly filled batch.
		b_AudioEnable = false;
		audioBufIndex = 0;
		audioBufData = new byte[MAX_AUDIO_BUF_SIZE];
		return 1;
	}

	public int SetResizeResolution(int userId, int flag) {
		// Flag 0 selects CIF and any other value full size; tile sizes are recomputed only on
		// change.
		boolean boo = flag == 0;
		if(CifFlag != boo) {
			CifFlag = boo;
			getJpegWH(); // Re-calc JPEG width & height
		}
		return 1;
	}
	
	public void setCut4Flag(boolean boo) {
		if(Cut4Flag != boo) {
			Cut4Flag = boo;
			getJpegWH(); // Re-calc JPEG width & height
		}
	}

	public int SetAudioChannel(int ch) {
		// Sends SET_PARAMETER audio_ch on the POST leg only when the channel changes; no reply is
		// read. Content-length 13 matches "audio_ch: N" plus CRLF for a one-digit channel.
		if(i_AudioCh != ch) {
			i_AudioCh = ch;
			String strRequest = null;
	
			String urlHead = "SET_PARAMETER rtsp://"+m_IpAddress+":"+m_Port+"/live/"+mediaTypeStr+"/ RTSP/1.0\r\n";
			CSeq ++;
			urlHead += "CSeq: " + CSeq + "\r\n";
	
			String setParam = "audio_ch: " + i_AudioCh + "\r\n\r\n";
	
			strRequest = Base64Coder.encodeString(new StringBuilder().append(urlHead)
					.append("User-Agent: AVTECH (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
					.append("Content-type: text/parameters\r\n")
					.append("Content-length: 13\r\n")
					.append("Session: ").append(m_strSessionID).append("\r\n")
					.append(auth).append(setParam).toString());
	
			try {
				os.write(strRequest.getBytes());
				os.flush();
			} catch (Exception e) {
				LogE(e.toString());
			}
		}
		return 1;
	}

	public int SetDeviceCmd(int userId, int cmd) {
		// Independent devices: 0-3 select channels 1-4, 18 shows all four in cut-4 mode, 34 the
		// next channel and 35 the previous one; every command except 18 leaves cut-4 mode, and 66
		// toggles b_FullSequence while the rest clear it. Other devices: 0-15 send a serial
		// command for channels 1-16.
		if(b_Only_Indep) { // Independent device
			setCut4Flag((cmd == 18));
			if(cmd >= 0 && cmd <= 3) {
				sendVideoCH(cmd+1);
			} else if(cmd == 18) {
				sendVideoCH(0);
			} else if(cmd == 34) { // devPlus
				setDevPlus();
			} else if(cmd == 35) { // previous channel
	    		int iCH = CurrentCH-1;
	    		// The channel before 1 wraps to 4.
	    		if(iCH < 1) iCH = 4;
				sendVideoCH(iCH);
			}
	        if(cmd == 66) {
	        	b_FullSequence = !b_FullSequence;
	        } else {
	        	b_FullSequence = false;
	        }
		} else if(cmd >= 0 && cmd <= 15) { // DVR-HD device
			setDvrDepCH(cmd+1);
		}
		return 1;
	}

	/**
	 * DVR_COM[chId] supplies the middle field of the serial command; chId runs 1 to 16 from
	 * SetDeviceCmd, and the reply is not checked.
	 */
	private void setDvrDepCH(int chId) {
		// dep '0123456789ABCDEF'
		String cmdStr = "02%20" + DVR_COM[chId] + "%2000";
		String strCmd = "Get /cgi-bin/user/Serial.cgi?action=write&device=MASTER&data=" + cmdStr;
		LogT("setDvrDepCH("+chId+")");
		strCmd += " "
			+ " HTTP/1.1\r\n"
			+ "Accept: */* \r\n"
			+ "Accept-Language: zh-tw\r\n"
			+ "Accept-Encoding: gzip, deflate\r\n"
			+ "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n"
			+ "Connection: Keep-Alive\r\n"
			+ auth;
		
		sendCgiCmd(strCmd);
	}
	
	public void setDevPlus() {
		// Next channel after CurrentCH, wrapping 4 to 1.
		int iCH = CurrentCH + 1;
		if(iCH > 4) iCH = 1;
		sendVideoCH(iCH);
	}
	
	public boolean getFullSequence() {
		return b_FullSequence;
	}
	
	private void sendVideoCH(int ch) {
		// Sends only when the channel changes; 0 asks for all four, otherwise one channel with
		// Content-length 13 for "video_ch: N" plus CRLF.
		if(i_VideoCh != ch) {
			i_VideoCh = ch; // Modify current ch.
			String urlHead = "SET_PARAMETER rtsp://"+m_IpAddress+":"+m_Port+"/live/"+mediaTypeStr+"/ RTSP/1.0\r\n";
			CSeq ++;
			urlHead += "CSeq: " + CSeq + "\r\n";
			String setParam;
			String strRequest;
			
			if(i_VideoCh == 0) { // Display ALL!
				setParam = "video_ch:1;2;3;4\r\n\r\n";
				strRequest = Base64Coder.encodeString(new StringBuilder().append(urlHead)
					.append("User-Agent: AVTECH (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
					.append("Content-type: text/parameters\r\n")
					.append("Content-length: 18\r\n")
					.append("Session: ").append(m_strSessionID).append("\r\n")
					.append(auth).append(setParam).toString());
			} else {
				setParam = "video_ch: " + i_VideoCh + "\r\n\r\n";
				strRequest = Base64Coder.encodeString(new StringBuilder().append(urlHead)
					.append("User-Agent: AVTECH (qtver=7.4;os=Windows NT 5.1Service Pack 2)\r\n")
					.append("Content-type: text/parameters\r\n")
					.append("Content-length: 13\r\n")
					.append("Session: ").append(m_strSessionID).append("\r\n")
					.append(auth).append(setParam).toString());
			}
			
			try {
				os.write(strRequest.getBytes());
				os.flush();
			} catch (Exception e) {
				LogE(e.toString());
			}
		}
	}
	
	public void SetMotDetInfo(String ParamStr) {
		// "Save Region=YES" writes the grid to the device; any other string sets every cell to one
		// value chosen by comparing it with "Set Region=ALL_OFF".
		if(ParamStr.equals("Save Region=YES")) {
			setDvrDetectionMaskArea();
		} else {
			boolean mask = ParamStr.equals("Set Region=ALL_OFF");

			for(int x=0; x<b_MaskArea.length; x++) {
				b_MaskArea[x] = mask;
			}
		}
	}
	
	public int SetTrackingInfo(int ChannelNo, int X1, int Y1, int X2, int Y2, int LtoRFlag, int IsLineDisplay) {
		// ChannelNo is 1-based. A displayed line turns IVS_Flag on, and hiding a line later does
		// not turn it off.
		if (IsLineDisplay == 1) {
			IVS_Flag = true;
		}
		IvsLine[ChannelNo - 1][0] = X1;
		IvsLine[ChannelNo - 1][1] = Y1;
		IvsLine[ChannelNo - 1][2] = X2;
		IvsLine[ChannelNo - 1][3] = Y2;
		IvsLine[ChannelNo - 1][4] = LtoRFlag;
		IvsLine[ChannelNo - 1][5] = IsLineDisplay;
		return 1;
	}

	public int GetIsShow(int ChannelNo, int ShowKind) {
		// Returns the display flag; ShowKind is not used.
		return IvsLine[ChannelNo - 1][5];
	}

	public int ShowIvs(int ChannelNo, int line, int IsLineDisplay) {
		IvsLine[ChannelNo - 1][5] = IsLineDisplay;
		return 1;
	}

	public String GetInOutCount(int ChannelNo) {
		// Order follows the direction flag: flag 1 gives left_right, any other value right_left;
		// e.g. left 12, right 5, flag 0 gives 5_12.
		if (IvsLine[ChannelNo - 1][4] == 1) {
			return "" + IvsLeft[ChannelNo - 1] + "_" + IvsRight[ChannelNo - 1];
		} else {
			return "" + IvsRight[ChannelNo - 1] + "_" + IvsLeft[ChannelNo - 1];
		}
	}

	public int SetLtoRFlag(int LtoR) {
		// Applies to the selected channel, so i_VideoCh must be at least 1.
		IvsLine[i_VideoCh - 1][4] = LtoR;
		return 1;
	}
	
	public String GetTrackingInfo() {
		// Reports the selected line doubled to full size, clamped to twice the panel and with NTSC
		// y scaled back to 576 rows, first as grid cells (44 x 48 pixels) then in pixels. Stored
		// (100, 60, 200, 120) without NTSC gives 4_2_9_5_200_120_400_240. An illegal line reports
		// the page's line unchanged.
		String s = "";
		if(IVS_IsLegal) {
			int i = i_VideoCh - 1;
			int x1 = IvsLine[i][0] * 2;
			int y1 = IvsLine[i][1] * 2;
			int x2 = IvsLine[i][2] * 2;
			int y2 = IvsLine[i][3] * 2;
			int WW = n_PanelWidth * 2;
			int HH = n_PanelHeight * 2;
			
			if(x1 < 0) { x1 = 0; } else if(x1 > WW) { x1 = WW; }
			if(y1 < 0) { y1 = 0; } else if(y1 > HH) { y1 = HH; }
			if(x2 < 0) { x2 = 0; } else if(x2 > WW) { x2 = WW; }
			if(y2 < 0) { y2 = 0; } else if(y2 > HH) { y2 = HH; }
			
			if(b_NTSC_Video) { // NTSC video 704x480
				y1 = y1 * 576 / 480; // Scale back to 704x576
				y2 = y2 * 576 / 480;
			}			
			
			s = "";
			s += (x1/(704/DW)) + "_";
			s += (y1/(576/DH)) + "_";
			s += (x2/(704/DW)) + "_";
			s += (y2/(576/DH)) + "_";
			s += x1 + "_";
			s += y1 + "_";
			s += x2 + "_";
			s += y2;
		} else { // Illegal line: report the line given by the page parameters
			int x1 = IvsSrcLine[0];
			int y1 = IvsSrcLine[1];
			int x2 = IvsSrcLine[2];
			int y2 = IvsSrcLine[3];
			
			s = "";
			s += (x1/(704/DW)) + "_";
			s += (y1/(576/DH)) + "_";
			s += (x2/(704/DW)) + "_";
			s += (y2/(576/DH)) + "_";
			s += x1 + "_";
			s += y1 + "_";
			s += x2 + "_";
			s += y2;			
		}
		return s;
	}

	public String GetDeviceInfo(int GetType, int arg1, int arg2) {
		// Type 6 returns the channel of the latest frame; every other type returns an empty
		// string.
		if(GetType == 6) {
			return "" + CurrentCH;
		} else {
			return "";
		}
	}
	

	/* ----------------------------------------------------------------------------- */
	/* Mouse Event Processor																								*/
	MouseAdapter mouseAdapter = new MouseAdapter() {
		// Each handler draws a counting line when IVS_DrawingFlag is set, otherwise edits the
		// detection grid when DETECT_ENABLE is set.
		public void mouseClicked(MouseEvent me) {
			// Hot-point clicks count only in single-channel view with no drawing mode, left
			// button, for power users on channels whose PTZ supports it; y is measured below the
			// bar, and in CIF only clicks inside the centered image count, shifted to its origin.
			if(!Cut4Flag && !DETECT_ENABLE && !IVS_DrawingFlag && me.getButton() == 1) {
				int x = me.getX();
				int y = me.getY() - PANEL_BAR_HEIGHT;
				if(PowerUserFlag && i_VideoCh > 0 && HOTPOINT[i_VideoCh - 1]) {
					if(CifFlag) {
						if(x > n_JpgWidth/2 && x < n_JpgWidth+n_JpgWidth/2 && y > n_JpgHeight/2 && y < n_JpgHeight+n_JpgHeight/2) {
							x -= n_JpgWidth/2;
							y -= n_JpgHeight/2;
							setDvrPtzHotPoint(x, y);
						}
					} else {
						setDvrPtzHotPoint(x, y);
					}
				}
			}
		}		
		public void mousePressed(MouseEvent me) { // Drawing Tracking
			// Starts a zero-length line at the press point, hidden until it is dragged.
			if(IVS_DrawingFlag) {
				IvsLine[i_VideoCh - 1][0] = me.getX();
				IvsLine[i_VideoCh - 1][1] = me.getY();
				IvsLine[i_VideoCh - 1][2] = me.getX();
				IvsLine[i_VideoCh - 1][3] = me.getY();
				IvsLine[i_VideoCh - 1][5] = 0;
			} else if(DETECT_ENABLE) {
				DetectActFlag = true;
				DetectX1 = me.getX();
				DetectY1 = me.getY();
				DetectX2 = me.getX();
				DetectY2 = me.getY();
				getMouseSel();
			}
		}
		public void mouseDragged(MouseEvent me) {
			if(IVS_DrawingFlag) {
				IvsLine[i_VideoCh - 1][2] = me.getX();
				IvsLine[i_VideoCh - 1][3] = me.getY();
				// Legality is rechecked on every drag; paint uses translucent colors while the
				// line is not legal.
				IVS_IsLegal = JudgeIsDrawLine();
				IvsLine[i_VideoCh - 1][5] = 1;
			} else if(DETECT_ENABLE) {
				DetectX2 = me.getX();
				DetectY2 = me.getY();
				getMouseSel();
			}
		}
		public void mouseReleased(MouseEvent me) {
			if(IVS_DrawingFlag) {
				// The line stays shown only when legal.
				IvsLine[i_VideoCh - 1][5] = IVS_IsLegal ? 1 : 0;
			} else if(DETECT_ENABLE) {
				DetectActFlag = false;

				// Cells under the rectangle are toggled, so dragging over set cells clears them.
				for(int x=0; x<b_MaskArea.length; x++) {
					if(b_MaskAreaSel[x]) {
						b_MaskArea[x] = !b_MaskArea[x];
					}
				}
			}
		}
		public void mouseEntered(MouseEvent me) {
		}
		public void mouseExited(MouseEvent me) {
		}
	};
	/* ----------------------------------------------------------------------------- */

	
	/* ----------------------------------------------------------------------------- */
	/* Judge current tracking area is legal
	/* ----------------------------------------------------------------------------- */
	private boolean JudgeIsDrawLine() {
		// The line is judged in grid cells: it fails when both ends lie in the outer two columns
		// on one side or the outer two rows on one side, or when it spans less than 3 cells. With
		// 22 x 20 cells, (50, 100) to (60, 120) gives cells (2, 5) and (2, 6), length 1, so it
		// fails.
		int x1 = IvsLine[i_VideoCh - 1][0] / DX;
		int y1 = IvsLine[i_VideoCh - 1][1] / DY;
		int x2 = IvsLine[i_VideoCh - 1][2] / DX;
		int y2 = IvsLine[i_VideoCh - 1][3] / DY;
		if ((x1 <= 1 && x2 <= 1) || (x1 >= DW-2 && x2 >= DW-2))
			return false;
		if ((y1 <= 1 && y2 <= 1) || (y1 >= DH-2 && y2 >= DH-2))
			return false;
		double l = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
		if (l < 3.0)
			return false;
		return true;
	}

}

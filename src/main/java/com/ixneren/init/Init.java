/*
 * Holds the program's shared settings as static fields: SD-card folder paths, image sizes and
 * file-name prefixes, map offsets, per-zoom-level thresholds with name suffixes 1 to 19, upload
 * speeds, category and state labels, and guest account values. Nothing here computes anything;
 * other classes read the fields directly, as InputActivity does when it joins sdcardDir with a
 * folder string and scales images to the size constants. Final fields are fixed when the class
 * loads, while the non-final ones are plain globals that any class may reassign at run time
 * without locking.
 */
package com.ixneren.init;

import android.location.LocationManager;
import android.os.Environment;

import java.io.File;

/**
 * 程序初始化类：参数控制等
 * 设置偏移值，初始化显示内容等
 * 
 */
public class Init {
	
	//////////////////////////////////////////////
	//////////////////////////////////////////////
	/////参数设置////////////////////////////////////
	//////////////////////////////////////////////
	public static LocationManager locationManager = null;
	// 默认SD卡
	public static final File sdcardDir = Environment.getExternalStorageDirectory();
	// 本地存放目录结构：
	public static final String myFolder = "/ixneren/";	
	/**
	 * Each of these paths already starts with /ixneren/, so it is complete when appended to
	 * sdcardDir; putting it after myFolder repeats the folder name.
	 */
	public static final String captureFolder = "/ixneren/capture/";
	public static final String downFolder = "/ixneren/download/";	
	/**
	 * InputActivity does not write into these capture subfolders: it puts the big copy, preview,
	 * thumb and minithumb side by side in captureFolder and tells them apart by file-name prefix.
	 */
	public static final String capturePhotoFolder = "/ixneren/capture/photo/";	
	public static final String captureThumbFolder = "/ixneren/capture/.thumb/";	
	public static final String captureMiniThumbFolder = "/ixneren/capture/.minithumb/";	
	public static final String capturePreThumbFolder = "/ixneren/capture/.preview";
	/**
	 * Joined by plain string concatenation as sdcardDir + inputPhotoFolder + name, so the leading
	 * and trailing slashes are what separate the parts; a name a.jpg resolves to
	 * <sdcard>/ixneren/input/a.jpg.
	 */
	public static final String inputPhotoFolder = "/ixneren/input/";
	public static final String downPhotoFolder = "/ixneren/download/photo/";	
	public static final String downThumbFolder = "/ixneren/download/.thumb/";	
	public static final String downMiniThumbFolder = "/ixneren/download/.minithumb/";	
	public static final String downPreThumbFolder = "/ixneren/download/.preview/";	
	// 0:第一次打开手机，读取所有照片
	// 1：读取最新照片，之前保存在本地数据库中
	public static int photoType = 0;
	// gps在地图上定位滑动时候的偏移量
	public static final float GeoPointOffsetLat = (float) 0.00135;
	/**
	 * By the 1 m ≈ 0.000009 rule used below, the latitude offset 0.00135 is about 150 m.
	 */
	public static final float GeoPointOffsetLon = (float) 0.00623;
	
	//消除鉴定时候的图像大小设置
	public static final int ThumbWidthH = 80;
	//消除鉴定时候的图像高度设置
	public static final int ThumbHeightH = 60;
	//地图上标记时候的图像大小设置
	public static final int MiniThumbWidthH = 80;
	/**
	 * Same 80*60 as the thumb size, and InputActivity saves one 80*60 bitmap twice, once as thumb
	 * and once as minithumb.
	 */
	public static final int MiniThumbHeightH = 60;
	//预览时候的打开图像大小
	public static final int PreThumbWidthH = 320;
	/**
	 * GetThumbnail and InputActivity.getPhotoThumbnail scale thumbnails to these sizes;
	 * InputActivity's 800*600 copy of a wide photo has no constant here.
	 */
	public static final int PreThumbHeightH = 240;
	//上传速度设置
	public static int GPRSUploadSpeed = 3;
	public static int WiFiUploadSpeed = 30;
	public static int WiFiDoubleUploadSpeed = 20;
	
	// 地图的绘制偏移值参数设置
	// 下面这个是对于缩略图80*60的偏移量
	public static final int drawOffsetX = 13;
	public static final int drawOffsetY = 18;
	/**
	 * The tap offsets equal half of the 80*60 thumbnail: 80/2 = 40 and 60/2 = 30.
	 */
	public static final int onTapOffsetX = 40;
	public static final int onTapOffsetY = 30;
	//限制额数值,多长距离刷新竖直线，多长距离拉近地图
	public static int screenStopMoving = 80;
	// 各缩放级别下覆盖物移动的阈值
	public static int overlayMoved1 = 24000000;
	/**
	 * Thresholds fall as the suffix rises, from 24,000,000 at 1 to 500 at 19.
	 */
	public static int overlayMoved2 = 18000000;
	public static int overlayMoved3 = 12000000;
	public static int overlayMoved4 = 9000000;
	public static int overlayMoved5 = 6000000;
	public static int overlayMoved6 = 2000000;
	public static int overlayMoved7 = 1600000;
	public static int overlayMoved8 = 800000;
	public static int overlayMoved9 = 400000;
	public static int overlayMoved10 = 200000;
	public static int overlayMoved11 = 75000;
	public static int overlayMoved12 = 50000;
	public static int overlayMoved13 = 24000;
	public static int overlayMoved14 = 12000;
	public static int overlayMoved15 = 6000;
	public static int overlayMoved16 = 3000;
	public static int overlayMoved17 = 2000;
	public static int overlayMoved18 = 1000;
	public static int overlayMoved19 = 500;
	// 希望能限制多少照片被选中
	public static int onTapSelectDis19 = 160;
	/**
	 * These are listed from suffix 19 down and grow the other way: 160 at 19 up to 100,000,000 at
	 * 1.
	 */
	public static int onTapSelectDis18 = 300;
	public static int onTapSelectDis17 = 600;
	public static int onTapSelectDis16 = 1200;
	public static int onTapSelectDis15 = 2000;
	public static int onTapSelectDis14 = 4000;
	public static int onTapSelectDis13 = 8000;
	public static int onTapSelectDis12 = 12000;
	public static int onTapSelectDis11 = 24000;
	public static int onTapSelectDis10 = 40000;
	public static int onTapSelectDis9 = 120000;
	public static int onTapSelectDis8 = 500000;
	public static int onTapSelectDis7 = 1000000;
	public static int onTapSelectDis6 = 2000000;
	public static int onTapSelectDis5 = 5000000;
	public static int onTapSelectDis4 = 10000000;
	public static int onTapSelectDis3 = 30000000;
	public static int onTapSelectDis2 = 60000000;
	public static int onTapSelectDis1 = 100000000;
	// 距离带照片的标记最高的距离
	// （以客户为中心， 每过1米 lat增加0.000009）
	public static double topScreen19 = 0.00005;
	/**
	 * From level 15 downward each value is about double the one above it (0.0006, 0.0012, 0.0024,
	 * …); by the 0.000009-per-metre rule, 0.00005 at level 19 is about 5.6 m and 0.0003 at level
	 * 16 about 33 m.
	 */
	public static double topScreen18 = 	 0.00008;
	public static double topScreen17 = 	 0.00015;
	public static double topScreen16 = 	 0.0003;
	public static double topScreen15 = 	 0.0006;
	public static double topScreen14 = 	 0.0012;
	public static double topScreen13 = 	 0.0024;
	public static double topScreen12 = 	 0.0048;
	public static double topScreen11 = 	 0.0096;
	public static double topScreen10 = 	 0.0192;
	public static double topScreen9 = 	 0.0384;
	public static double topScreen8 = 	 0.0768;
	public static double topScreen7 = 	 0.1536;
	public static double topScreen6 = 	 0.3072;
	public static double topScreen5 = 	 0.6144;
	public static double topScreen4 = 	 1.2288;
	public static double topScreen3 = 	 2.4567;
	public static double topScreen2 = 	 4.9139;
	public static double topScreen1 = 	 9.8268;
	// 这里的边界指的是Lat的边界
	public static double outScreen19 = 	0.001;
	/**
	 * Values double per level from 19 to 14 (0.001 to 0.032) and again from 13 to 1 (0.050 to
	 * 204.8); at every level this bound is larger than the matching topScreen value, e.g. 0.001
	 * against 0.00005 at 19.
	 */
	public static double outScreen18 = 	 0.002;
	public static double outScreen17 = 	 0.004;
	public static double outScreen16 = 	 0.008;
	public static double outScreen15 = 	 0.016;
	public static double outScreen14 = 	 0.032;
	public static double outScreen13 = 	 0.050;
	public static double outScreen12 = 	 0.100;
	public static double outScreen11 = 	 0.200;
	public static double outScreen10 = 	 0.400;
	public static double outScreen9 = 	 0.800;
	public static double outScreen8 = 	 1.600;
	public static double outScreen7 = 	 3.200;
	public static double outScreen6 = 	 6.400;
	public static double outScreen5 = 	 12.80;
	public static double outScreen4 = 	 25.60;
	public static double outScreen3 = 	 51.20;
	public static double outScreen2 = 	 102.4;
	public static double outScreen1 = 	 204.8;
	
	// 上传服务器的地址
	public static String initUrl = "http://upload.example:8088/";
	
	/**
	 * ZoomLevel 16 lies within MaxZoomLevel 19 and is the lowest level that has an
	 * OverlayXOffset/OverlayYOffset pair below.
	 */
	public final static int ZoomLevel = 16;
	public final 	static int LatBounds = 150;
	public final static int LonBounds = 250;
	public final static int MaxZoomLevel = 19;
	//按钮文字大小
	public final static int buttonTextSize = 20;
	
	// 在地图上的覆盖点，16-19级缩放时采用的偏移量
	public static final int OverlayXOffset19 = 12;
	/**
	 * X and Y are equal at each level and shrink as zoom rises: 25 at 16, 20 at 17, 15 at 18, 12
	 * at 19.
	 */
	public static final int OverlayYOffset19 = 12;
	public static final int OverlayXOffset18 = 15;
	public static final int OverlayYOffset18 = 15;
	public static final int OverlayXOffset17 = 20;
	public static final int OverlayYOffset17 = 20;
	public static final int OverlayXOffset16 = 25;
	public static final int OverlayYOffset16 = 25;	
	
	//缩略图文件名前缀及照片文件类型
	public static final String thumbNameHead = "thumb_";
	/**
	 * InputActivity takes thumbNameHead for its thumb files but spells out its own minithumb_ and
	 * prethumb_ prefixes instead of reading these two.
	 */
	public static final String minithumbNameHead = "mini";
	public static final String prethumbNameHead = "pre";
	public static final String photoFileType = ".jpg";
	
	//显示网络图片还是手机本地缩略图
	public static int showPhoneWebPhoto = 0;
	
	//发布版本和测试版本的标记
	// 1****测试版本；
	// 2****发布版本；
	public static int version = 1;
	
	//通过手势启动关闭按钮的最小移动距离
	public static int screenMovedMinDistance = 50;
	
	// photo的所有类型
	public final static String[] photoTypeAll = { "我的最爱", "美食" , "购物" ,"娱乐", "折扣", "旅游"  };			
	// photo的所有滑动选择类型
	public static final String[] searchPhotoTypeAll = { "我的最爱", "美食" , "购物" ,"娱乐", "折扣", "旅游",  "全部"};
	// photo的所有状态
	public static final String[] photoStateAll = { "未上传", "已上传" , "已下载", "未下载"};
	// photo的所有滑动选择状态
	public final static String[] searchPhotoStateAll = { "未上传", "已上传" , "已下载", "全部"};
	
	/**
	 * searchPhotoTypeAll repeats photoTypeAll and adds 全部 at index 6, while searchPhotoStateAll
	 * keeps the first three states at the same indexes and puts 全部 where 未下载 sits at index 3;
	 * final arrays still have assignable elements.
	 */
	public static String[] photoResolution = {"640*480", "800*600", "1280*960"};
	//匿名用户账号设置
	public static String nameless_email = "oooooo@oo.oo";
	public static String nameless_pass = "oooooo";
	public static String nameless_username = "guest";
}

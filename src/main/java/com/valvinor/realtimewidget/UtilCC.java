/*
 * Fetches coin data from a remote JSON API and caches it in app-private files. The user's coin
 * list is a serialized CCCoin array in "_prf_coins_". It is seeded with a fixed default list when
 * absent and rewritten whole on each add or delete. Per-coin trading pairs are kept as serialized
 * CoinDetail files and refetched once they are 24 hours old. Coin images come from bundled
 * drawables or cached PNGs, which imgload fills by download. The network readers throw, while the
 * file helpers only log failures and return defaults.
 */
package com.valvinor.realtimewidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.valvinor.global.U;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilCC {
	/**
	 * Serializable cache record holding the coin id, the fetch time in epoch seconds, and the pair
	 * strings with everything up to the first '~' stripped.
	 */
	public static class CoinDetail implements Serializable {
		int mCoinID;
		long mTime;
		String mCCPair[];
		CoinDetail(int id,long time,int len){
			mCoinID=id;mTime=time;
			mCCPair=new String[len];
		}
	}

	/**
	 * Base URL prefixed to every API path and image path below.
	 */
	private static String ccurl="https://www.carbyptoacobmpcareocm";
	/**
	 * Opens a GET stream with a 5 s connect timeout and a 12 s read timeout; the caller must close
	 * it.
	 */
	private static InputStream getHTTPis(String urlstr) throws Exception {
		URL url = new URL(urlstr);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setConnectTimeout(5000);
		urlConnection.setReadTimeout(12000);
		return urlConnection.getInputStream();
	}
	static String prf_fname="_prf_coins_";
	public static CCCoin[] initPrefCoins(Context context){
		CCCoin prf[];
		prf=new CCCoin[]{
				new CCCoin(1182, "BTC","Bitcoin",""),
				new CCCoin(7605, "ETH","Ethereum",""),
				new CCCoin(5031, "XRP","Ripple",""),
				new CCCoin(202330,"BCH","Bitcoin Cash",""),
				new CCCoin(3808, "LTC","Litecoin",""),
				new CCCoin(3807, "DASH","Dash",""),
				new CCCoin(5038, "XMR","Monero",""),
				new CCCoin(127356,"IOT","IOTA",""),
				new CCCoin(321992, "ADA","Cardano",""),
				new CCCoin(5285, "XEM","NEM",""),
				new CCCoin(4614, "XLM","Stellar",""),
				new CCCoin(166503, "EOS","EOS",""),
				new CCCoin(27368, "NEO","NEO",""),
				new CCCoin(347235, "BTG","Bitcoin Gold",""),
				new CCCoin(310829, "TRX","Tronix",""),
				new CCCoin(5324, "ETC","Ethereum Classic",""),
				new CCCoin(112392, "QTUM","QTUM","")};
		savePrefCoins(context,prf_fname,prf);
		return prf;
	}
	public static ArrayList<CCCoin> getCCCoinListPref(Context context){
		ArrayList<CCCoin> list=new ArrayList<>();
		CCCoin prf[]=getPrefCoins(context,prf_fname);
		// A null here means the file is absent or failed to deserialize, so the defaults are
		// seeded and written to disk.
		if(prf==null){
			prf=initPrefCoins(context);
		}
		for(int i=0;i<prf.length;i++){
			list.add(prf[i]);
		}
		return list;
	}
	/**
	 * Appends the coin only if no stored coin has the same id, so duplicates are ignored. The
	 * array is copied into one slot larger and the whole file is rewritten.
	 */
	public static void addCCCoinListPref(Context context,CCCoin coin){
		CCCoin prf[]=getPrefCoins(context,prf_fname);
		boolean exist=false;
		for(int i=0;i<prf.length;i++){
			if(prf[i].id==coin.id){
				exist=true;
				break;
			}
		}
		if(!exist){
			CCCoin n[]=new CCCoin[prf.length+1];
			for(int i=0;i<prf.length;i++){
				n[i]=prf[i];
			}
			n[prf.length]=coin;
			savePrefCoins(context,prf_fname,n);
		}
	}
	/**
	 * Relies on ids being unique, as addCCCoinListPref and the default list keep them, because the
	 * copy is sized exactly one smaller. An unknown id leaves the file untouched.
	 */
	public static void delCCCoinListPref(Context context,int id){
		CCCoin prf[]=getPrefCoins(context,prf_fname);
		boolean exist=false;
		for(int i=0;i<prf.length;i++){
			if(prf[i].id==id){
				exist=true;
				break;
			}
		}
		if(exist){
			CCCoin n[]=new CCCoin[prf.length-1];
			int j=0;
			for(int i=0;i<prf.length;i++){
				if(prf[i].id==id) continue;
				n[j]=prf[i];
				++j;
			}
			savePrefCoins(context,prf_fname,n);
		}
	}
	/**
	 * Downloads the full coin list and builds one CCCoin per key of the "Data" object. The key is
	 * the symbol, stored with its "Id", its trimmed "FullName" and its optional "ImageUrl".
	 */
	public static ArrayList<CCCoin> getCCCoinList() throws Exception {
		ArrayList<CCCoin> list=new ArrayList<CCCoin>();
		InputStream in = getHTTPis(ccurl+"/api/data/coinlist/");
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer buf=new StringBuffer(1400*1024);
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				buf.append(line).append("\n");
			}
		} finally {
			reader.close();
		}

		JSONObject json = new JSONObject(buf.toString());
		JSONObject cc = json.getJSONObject("Data");
		Iterator<String> itName=cc.keys();
		while(itName.hasNext()){
			String key=itName.next();
			JSONObject ff= cc.getJSONObject(key);
			int id=ff.getInt("Id");
			String cc_FullName=ff.getString("FullName").trim();
			String cc_ImageUrl="";
			// getString throws when the key is absent, so a coin without an image keeps the empty
			// string.
			try {
				cc_ImageUrl=ff.getString("ImageUrl");
			}catch (Exception e){}

			list.add(new CCCoin(id,key,cc_FullName,cc_ImageUrl));
		}
		return list;
	}
	/**
	 * Returns the cached detail while it is under 24 hours old; otherwise it refetches the
	 * snapshot and overwrites the cache file.
	 */
	public static CoinDetail getDetails(Context context,int id) throws Exception {
		U.print(ccurl+"/api/data/coinsnapshotfullbyid/?id="+id);
		String fname="_cdf_cc_"+id;

		CoinDetail coinDetail=getCoinDetails(context, fname);
		long curtime = System.currentTimeMillis() / 1000;
		// With no cache file, getCoinDetails returns time 0, so the difference is the whole epoch
		// time and a fetch follows. A file written at 1000 s is still served at 87399 s but
		// refetched at 87400 s (86400 is not below 86400).
		if(curtime- coinDetail.mTime <1440*60){//24hours
			return coinDetail;
		}

		InputStream in = getHTTPis(ccurl+"/api/data/coinsnapshotfullbyid/?id="+id);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer buf=new StringBuffer(1024*1024);
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				buf.append(line).append("\n");
			}
		} finally {
			reader.close();
		}
		JSONObject json = new JSONObject(buf.toString());
		JSONObject D = json.getJSONObject("Data");
		JSONArray Subs = D.getJSONArray("Subs");
		CoinDetail detail=new CoinDetail(id,curtime,Subs.length());
		for(int i=0;i<Subs.length();i++){
			// Keeps the text after the first '~', so "2~Ex~BTC~USD" becomes "Ex~BTC~USD". With no
			// '~', indexOf is -1 and the whole string is kept.
			detail.mCCPair[i]=Subs.getString(i).substring(Subs.getString(i).indexOf('~')+1);
		}
		saveCoinDetails(context,fname,detail);
		return detail;
	}
	/**
	 * Base name shared by the drawable lookup and the PNG cache: id 1182 gives "_c_1182".
	 */
	public static String getCoinName(CCCoin coin){
		return "_c_"+coin.id;
	}
	public static String getCoinName(int id){
		return "_c_"+id;
	}

	/**
	 * Uses the first available image: a bundled drawable of that name, then a cached PNG in the
	 * files directory, else the generic coin icon.
	 */
	public static void setImageFromID(Context c, ImageView imageView, int id){
		int idd=c.getResources().getIdentifier(getCoinName(id), "drawable", c.getPackageName());
		if (idd != 0){
			imageView.setImageResource(idd);
		}else {
			String fname=c.getFilesDir()+"/"+getCoinName(id)+".png";
			File f=new File(fname);
			if(f.exists()){
				BitmapFactory.Options options=new BitmapFactory.Options();
				imageView.setImageBitmap(BitmapFactory.decodeFile(fname,options));
			}else{
				imageView.setImageResource(R.mipmap.coin);
			}
		}
	}
	/**
	 * Decodes the cached PNG if present. Otherwise it downloads the image at a quarter of its
	 * width and height (inSampleSize 4) and saves it as PNG for next time. Any error returns the
	 * bundled coin icon, while a download that decodes to null returns null and writes no file.
	 */
	public static Bitmap imgload(Context c,CCCoin coin){
		String fname=c.getFilesDir()+"/"+getCoinName(coin)+".png";
		File f=new File(fname);
		U.print("Bitmap imgload:"+f.getName() +":"+fname+" "+ccurl+coin.imgURL+ " EX?:"+f.exists()+" ");
		Bitmap bitmap=null;
		if(f.exists()){
			BitmapFactory.Options options=new BitmapFactory.Options();
			bitmap=BitmapFactory.decodeFile(fname,options);
		}else{
			BitmapFactory.Options bmOptions=new BitmapFactory.Options();
			bmOptions.inSampleSize=4;
			try {
				URL url1 = new URL(ccurl+coin.imgURL);
				URLConnection conn = url1.openConnection();
				InputStream in = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
				in.close();
				if(bitmap!=null) {
					OutputStream outStream = new BufferedOutputStream(new FileOutputStream(f));
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);
					} finally {
						outStream.close();
					}
				}
			}catch (Exception e){
				U.print("imgload",e);
				bitmap=BitmapFactory.decodeResource(c.getResources(), R.mipmap.coin);
			}
		}
		return bitmap;
	}
	/**
	 * Uses the same download and quarter-size decode as imgload, but writes into the external
	 * "coin" directory. It never reads an existing file and only logs failures.
	 */
	public static void imgSave(Context c,CCCoin coin){
		String fname=c.getExternalFilesDir("/coin")+"/"+getCoinName(coin)+".png";
		File f=new File(fname);
		U.print("Bitmap imgSave:"+fname+" "+ccurl+coin.imgURL+ " EX?:"+f.exists()+" ");
		Bitmap bitmap=null;
		BitmapFactory.Options bmOptions=new BitmapFactory.Options();
		bmOptions.inSampleSize=4;
		try {
			URL url1 = new URL(ccurl+coin.imgURL);
			URLConnection conn = url1.openConnection();
			InputStream in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in, null, bmOptions);
			in.close();
			if(bitmap!=null) {
				OutputStream outStream = new BufferedOutputStream(new FileOutputStream(f));
				try {
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);
				} finally {
					outStream.close();
				}
			}
		}catch (Exception e){
			U.print("imgsave",e);
		}
	}

	/**
	 * Errors are only logged; if no file gets written, a later getCoinDetails falls back to an
	 * empty record and the data is refetched.
	 */
	static void saveCoinDetails(Context c,String name, CoinDetail coinDetail) {
		try {
			FileOutputStream fos = c.openFileOutput(name,Context.MODE_PRIVATE);
			fos.getChannel().truncate(0);
			ObjectOutputStream of = new ObjectOutputStream(fos);
			of.writeObject(coinDetail);
			of.close();
			fos.close();
		} catch (Exception e) {
			U.print(e.toString());
		}
	}

	/**
	 * Returns an empty record with time 0 when the file is missing or unreadable, which getDetails
	 * treats as expired.
	 */
	static CoinDetail getCoinDetails(Context c,String name) {
		CoinDetail coinDetail = new CoinDetail(0,0,0);
		try {
			File temp=new File(c.getFilesDir()+"/"+name);
			if(temp.exists()) {
				FileInputStream fis = c.openFileInput(name);
				ObjectInputStream oi = new ObjectInputStream(fis);
				coinDetail = (CoinDetail) oi.readObject();
				oi.close();
				fis.close();
				U.print("getCoinDetails Exist:"+c.getFilesDir()+"/"+name+" len:"+coinDetail.mCCPair.length);
			}else{
				U.print("ChartData not Exist:" + c.getFilesDir() + "/" + name );
			}
		} catch (Exception e) {
			U.print("ChartData",e);
		}
		return coinDetail;
	}

	private static void savePrefCoins(Context c,String name, CCCoin[] o) {
		try {
			FileOutputStream fos = c.openFileOutput(name,Context.MODE_PRIVATE);
			fos.getChannel().truncate(0);
			ObjectOutputStream of = new ObjectOutputStream(fos);
			of.writeObject(o);
			of.close();
			fos.close();
		} catch (Exception e) {
			U.print(e.toString());
		}
	}

	/**
	 * Returns null, not an empty array, when the file is missing or fails to deserialize.
	 */
	private static CCCoin[] getPrefCoins(Context c,String name) {
		CCCoin[] o = null;
		try {
			File temp=new File(c.getFilesDir()+"/"+name);
			if(temp.exists()) {
				FileInputStream fis = c.openFileInput(name);
				ObjectInputStream oi = new ObjectInputStream(fis);
				o = (CCCoin[])oi.readObject();
				oi.close();
				fis.close();
				U.print("getPrefCoins Exist:"+c.getFilesDir()+"/"+name);
			}else{
				U.print("getPrefCoins not Exist:" + c.getFilesDir() + "/" + name );
			}
		} catch (Exception e) {
			U.print("getPrefCoins",e);
		}
		return o;
	}
}

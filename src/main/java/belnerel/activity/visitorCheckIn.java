/*
 * Registers a visitor: the screen collects a name, an ID number, a phone number, a relationship,
 * start and end dates and three photos, checks them, and uploads them on a background thread. Each
 * photo slot i is filled either by the camera (request code i+1) or the gallery (i+11), and
 * onActivityResult decodes the result into bitmaps[i]. An ID-card recognition screen (request code
 * 0) can fill in the name and ID number. save runs the checks in a fixed order and disables the
 * submit control. The worker thread then reports back through handler message 2 (the server reply)
 * and message 1 (re-enable submit).
 */
package belnerel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.welrirel.android.ncr.StaticRecFromCamera;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belnerel.service.SocketHttpRequester;
import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class visitorCheckIn extends BaseActivity {
	EditText et_name,et_idcard,et_phone,et_relationship;
	TextView headrighttitle;
	/**
	 * Slot i holds the JPEG path for photo i. takephoto sets it before the camera starts, a
	 * gallery result sets it to a fresh path, and Bitmap2Bytes writes to it on submit.
	 */
	String[] imgnames=new String[3];
	/**
	 * Decoded photos by slot. All three must be non-null before save uploads, and onDestroy
	 * recycles them.
	 */
	Bitmap[] bitmaps=new Bitmap[3];
	TextView tv_sdate,tv_edate;
	/**
	 * Set in onCreate so the upload thread can post the server reply through sendmsg.
	 */
	public static visitorCheckIn instance=null;
	TextView tv_autorec;
	/**
	 * Slot chosen in getPhoto and read by the dialog callback when the user picks camera or
	 * gallery.
	 */
	int selindex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_visitorcheckin);
		instance=this;
		// setDataAndBody must run before setHead and refHead, because it creates headattrs with
		// the single page that refHead(headattrs[0]) reads.
		setHandler();
		setFrame();
		
		setDataAndBody();
		
		setHead();
		refHead(headattrs[0]);
		headrighttitle=(TextView)head.findViewById(R.id.headrighttitle);
		headrighttitle.setVisibility(View.VISIBLE);
		headrighttitle.setTextColor(Color.WHITE);
		headrighttitle.setText(tools.International("提交"));
	}
	@SuppressLint("HandlerLeak")
	void setHandler(){
		handler=new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					// Message 1 follows every upload attempt, so the submit can be used again.
					head.findViewById(R.id.headright).setEnabled(true);
					break;
				case 2:
					// Shows the server reply, and closing the dialog finishes the screen.
					menu.MsgBox(visitorCheckIn.this, tools.International("提示"), (String)msg.obj, new menu.DialogCloseing(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
						
					});
					break;
				}
			};
		};
	}
	void setDataAndBody(){
		pagenum=1;
		headattrs=new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i]=new HeadAttr();
			headattrs[i].iconame=new String[]{"back",null,null};
			headattrs[i].title=tools.International("访客登记");
		}
		ScrollView scrollView1=(ScrollView)findViewById(R.id.scrollView1);
		et_name=(EditText)findViewById(R.id.et_name);
		et_phone=(EditText)findViewById(R.id.et_phone);
		et_idcard=(EditText)findViewById(R.id.et_idcard);
		et_relationship=(EditText)findViewById(R.id.et_relationship);
		tv_autorec=(TextView)findViewById(R.id.tv_autorec);
		tv_autorec.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_sdate=(TextView)findViewById(R.id.tv_sdate);
		tv_edate=(TextView)findViewById(R.id.tv_edate);
		
		// The scroll view starts at bodytop so it sits below the header bar.
		rlparams=new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT); 
		rlparams.topMargin=bodytop;
		scrollView1.setLayoutParams(rlparams);
		// 显示默认的日期
        Date now=new Date(System.currentTimeMillis());
        // Date's deprecated getters give years since 1900 and zero-based months, hence +1900 and
        // +1. The text must stay in yyyy-MM-dd form because the date pickers split it on '-' and
        // isTimeValid parses it.
        tv_sdate.setText(String.format("%04d-%02d-%02d", now.getYear()+1900,now.getMonth()+1,now.getDate()));
        // The end date defaults to 24 hours later. 24*3600*1000 = 86,400,000, which still fits in
        // an int.
        Date et=new Date(System.currentTimeMillis()+24*3600*1000);
        tv_edate.setText(String.format("%04d-%02d-%02d", et.getYear()+1900,et.getMonth()+1,et.getDate()));
		
	}
	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("SimpleDateFormat")
	public void onClick(View v){
		// The button and the image of each slot both open the camera-or-gallery choice for that
		// slot.
		if(v.getId()==R.id.button1||v.getId()==R.id.imageView1){
			getPhoto(0);
			return;
		}
		if(v.getId()==R.id.button2||v.getId()==R.id.imageView2){
			getPhoto(1);
			return;
		}
		if(v.getId()==R.id.button3||v.getId()==R.id.imageView3){
			getPhoto(2);
			return;
		}
		if(v.getId()==R.id.headleft){
			super.onClick(v);
		}
		else if(v.getId()==R.id.headright){
			save(v);
		}
		else if(v.getId()==R.id.tv_autorec){
			// Request code 0 marks the ID-card recognition result in onActivityResult.
			super.toPageForResult(this, StaticRecFromCamera.class, 0);
		}
		else if(v.getId()==R.id.tv_sdate){
			final DatePicker dp=new DatePicker(this);
			String[] d=tv_sdate.getText().toString().split("-");
			// DatePicker months are zero-based, so month 03 in the text becomes 2 here, and
			// getMonth()+1 turns it back when the date is written.
			dp.init(Integer.parseInt(d[0], 10), Integer.parseInt(d[1], 10)-1, Integer.parseInt(d[2], 10), null);
			menu.MsgBox(this, tools.International("选择时间"), dp, new menu.DialogCloseing(){
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only which == 1 writes the picked date. Any other button leaves the text
					// unchanged.
					if(which==1){
						tv_sdate.setText(String.format("%04d-%02d-%02d", dp.getYear(),dp.getMonth()+1,dp.getDayOfMonth()));
					}
				}});
		}
		else if(v.getId()==R.id.tv_edate){
			// Works like the start-date picker, applied to the end date.
			final DatePicker dp=new DatePicker(this);
			String[] d=tv_edate.getText().toString().split("-");
			dp.init(Integer.parseInt(d[0], 10), Integer.parseInt(d[1], 10)-1, Integer.parseInt(d[2], 10), null);
			menu.MsgBox(this, tools.International("选择时间"), dp, new menu.DialogCloseing(){
				@SuppressWarnings("deprecation")
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which==1){
						tv_edate.setText(String.format("%04d-%02d-%02d", dp.getYear(),dp.getMonth()+1,dp.getDayOfMonth()));
					}
				}});
		}
		
		
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("wc_UI", "----ActivityResult--requestcode=" + requestCode
				+ "---resultCode=" + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 0) { // 身份证识别
				if (et_name != null) {
					et_name.setText(data.getStringExtra("name").replace(" ", ""));
				}
				String idcard=data.getStringExtra("idcard");
				if (et_idcard != null) {
					et_idcard.setText(idcard);
				}
				// Accepts 15 or 18 characters, 14 or 17 digits plus a final digit, x or X. A
				// mismatch only warns, and the recognized text stays in the field for editing.
				Pattern idNumPattern = Pattern.compile("(\\d{14}[0-9xX])|(\\d{17}[0-9xX])"); 
				Matcher idNumMatcher =idNumPattern.matcher(idcard);
				if(!idNumMatcher.matches())
					Toast.makeText(this, "身份证号识别有误，请手动修改或重新识别", Toast.LENGTH_SHORT).show();
				
	
			}
			if (requestCode == 1||requestCode == 2||requestCode == 3) { // 拍照返回
				// Camera codes 1..3 map back to slots 0..2.
				String fileName = imgnames[requestCode-1];
				File fl = new File(fileName);
				if (fl.exists()) {
					// The sample size comes from the file size: the KB count is raised to at least
					// 1, log10 is truncated and raised to at least 1. For example, 50 KB gives 1,
					// 250 KB gives log10 2.39, so 2, and 2500 KB gives 3, so bigger files decode
					// smaller.
					int l = (int) fl.length() / 1024; // KB

					if (l <= 0)
						l = 1;
					l = (int) Math.log10(l);
					if (l <= 0)
						l = 1;
					BitmapFactory.Options op = new BitmapFactory.Options();
					op.inSampleSize = l;
					// A failed decode leaves this slot null, which the photo check in save then
					// rejects.
					bitmaps[requestCode-1] = BitmapFactory.decodeFile(fileName, op);
					// Picks the ImageView for the slot, with the first as the default.
					int id=R.id.imageView1;
					if(requestCode==2)
						id=R.id.imageView2;
					if(requestCode==3)
						id=R.id.imageView3;
					ImageView image = (ImageView) findViewById(id);
					if (image != null) {
						image.setImageBitmap(bitmaps[requestCode-1]);
					}
				}
			}
			if (requestCode == 11||requestCode == 12||requestCode == 13) { // 相册返回
				final Uri uri = data.getData();
				// Reads the DATA column to turn the picked content Uri into a file path to decode.
				// The picked file is only read: Bitmap2Bytes writes its copy to the repair folder.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(uri,
						filePathColumn, null, null, null);
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();
				// Gallery codes 11..13 map to slots 0..2, and the slot gets a new timestamped
				// name.
				imgnames[requestCode-11]="/sdcard/ehome/img/repair/"+System.currentTimeMillis()+".jpg";
				// 将图片显示到界面上
				File fl = new File(filePath);
				if (fl.exists()) {

					// Uses the same size-based sample size as the camera branch.
					int l = (int) fl.length() / 1024; // KB

					if (l <= 0)
						l = 1;
					l = (int) Math.log10(l);
					if (l <= 0)
						l = 1;
					BitmapFactory.Options op = new BitmapFactory.Options();
					op.inSampleSize = l;

					bitmaps[requestCode-11] = BitmapFactory.decodeFile(filePath, op);
					int id=R.id.imageView1;
					if(requestCode==12)
						id=R.id.imageView2;
					if(requestCode==13)
						id=R.id.imageView3;
					ImageView image = (ImageView) this
							.findViewById(id);
					if (image != null) {
						image.setImageBitmap(bitmaps[requestCode-11]);
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	void save(final View v) {
		final String name=et_name.getText().toString();
		final String idcard=et_idcard.getText().toString();
		final String phone=et_phone.getText().toString();
		final String relationship=et_relationship.getText().toString();
		// Checks stop at the first failure, each with its own toast, in this order: name, ID,
		// phone, relationship, dates, photos.
		if(!isValid("姓名",name))return;
		if(!isValid("身份证号",idcard))return;
		if(!isValid("电话",phone))return;
		if(!isValid("关系",relationship))return;
		if(!isTimeValid())return;
		// A non-empty dummy value lets isValid reach its photo branch, which requires all three
		// bitmaps.
		if(!isValid("图片","图片"))return;
		
		// Stays disabled until the worker thread sends message 1, so a second tap cannot start
		// another upload meanwhile.
		v.setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each bitmap is recompressed and also written to its imgnames file before
					// upload. The current time in ms is sent as a string, and the dates are sent
					// as shown, in yyyy-MM-dd form.
					byte[] rr =SocketHttpRequester.postBytes_visitorCheckIn(
							Bitmap2Bytes(bitmaps[0],0),Bitmap2Bytes(bitmaps[1],1),Bitmap2Bytes(bitmaps[2],2),
							""+System.currentTimeMillis(),name,idcard,phone,relationship,
							tv_sdate.getText().toString(),tv_edate.getText().toString());
					// A non-null reply is shown both through app.alert and, via instance, in the
					// closing dialog. A null reply or any exception counts as a failed
					// registration.
					if(rr!=null){
						app.alert(new String(rr));
						if(instance!=null)
							instance.sendmsg(2, new String(rr), 0);
					}
					else app.alert0("登记失败");
				} catch (Exception e) {
					app.alert0("登记失败");
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = 1;
				// The screen may have been closed during the upload; onDestroy clears handler.
				if(handler!=null)handler.sendMessage(msg);
			}
		}).start();

		
	}
	/**
	 * name selects the rule and also labels the field in toasts. Null and empty values fail for
	 * every field, and true is returned only when the field's check passes.
	 */
	boolean isValid(String name,String value){
		boolean valid=false;
		if (value == null) {
			Toast.makeText(this, name+"不能为空", Toast.LENGTH_SHORT).show();
		}
		else if ("".equals(value)) {
			Toast.makeText(this, name+"不能为空", Toast.LENGTH_SHORT).show();
		}
		else{
			if(name.equals("姓名")){
				// Counts chars, so a name of six or more characters fails.
				if (value.length() > 5) {
					Toast.makeText(this, "姓名过长", Toast.LENGTH_SHORT).show();
					return valid;
				}
			}else if(name.equals("身份证号")){
				Pattern idNumPattern = Pattern.compile("(\\d{14}[0-9xX])|(\\d{17}[0-9xX])"); 
				Matcher idNumMatcher =idNumPattern.matcher(value);
				if(!idNumMatcher.matches()){
					Toast.makeText(this, "身份证号不符合格式", Toast.LENGTH_SHORT).show();
					return valid;
				}
			}else if(name.equals("电话")){
				// Eleven digits grouped 3-4-4, with optional parentheses around the first three
				// and optional '-' or space separators, e.g. 13812345678 or (138) 1234-5678.
				Pattern idNumPattern = Pattern.compile("^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$"); 
				Matcher idNumMatcher =idNumPattern.matcher(value);
				if(!idNumMatcher.matches()){
					Toast.makeText(this, "电话不符合格式", Toast.LENGTH_SHORT).show();
					return valid;
				}
			}else if(name.equals("关系")){
				if (value.length() > 10) {
					Toast.makeText(this, "关系不得超过10个字", Toast.LENGTH_SHORT).show();
					return valid;
				}
			}else if(name.equals("图片")){
				// Any empty slot fails, so all three photos are required.
				for(int i=0;i<bitmaps.length;i++)
					if(bitmaps[i]==null){
						Toast.makeText(this, "请上传图片", Toast.LENGTH_SHORT).show();
						return valid;
					}
			}
			valid=true;
		}
		return valid;
	}
	@SuppressLint("SimpleDateFormat")
	boolean isTimeValid(){
		boolean valid=false;
		try {
			// Parsed dates fall at local midnight, while now includes the time of day.
			DateFormat df=new SimpleDateFormat("yyyy-MM-dd");
			long sdate=df.parse(tv_sdate.getText().toString()).getTime();
			long edate=df.parse(tv_edate.getText().toString()).getTime();
			long now=System.currentTimeMillis();
			// The start may be at most three days after now. A start three days ahead passes,
			// while one four days ahead fails, since 96 hours minus under 24 is still over 72.
			// Past start dates pass this check.
			if(sdate-now>3*24*3600*1000l){
				Toast.makeText(this, "最多可提前三天登记", Toast.LENGTH_SHORT).show();
				return valid;
			}
			// 30*24*3600*1000 = 2,592,000,000 exceeds the int maximum, so the long literal is
			// needed. An end exactly 30 days after the start passes.
			if(edate-sdate>30*24*3600*1000l){
				Toast.makeText(this, "居住时间最多30天，超过30天请再次登记", Toast.LENGTH_SHORT).show();
				return valid;
			}
			// An end equal to the start is accepted.
			if(edate<sdate){
				Toast.makeText(this, "居住时间不合理", Toast.LENGTH_SHORT).show();
				return valid;
			}
			valid=true;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return valid;
	}
	
	void getPhoto(final int index){
		selindex=index;
		// Option 0 is the camera and option 1 the gallery, as the callback checks.
		String[] ops=tools.International(new String[]{"拍照","相册"});
		menu.select(this, tools.International("选择操作"), ops, new menu.DialogItemSelected(){
			@Override
			public void onItemClick(DialogInterface dialog, int which) {
				if(which==0) //拍照
					takephoto(selindex);
				else
					selphoto(selindex);
			}});
	}
	void takephoto(int index){
		// The camera writes into a fixed folder, so it only starts when external storage is
		// mounted.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			app.alert0("SD卡不可用");
		} else {
			File vDir = new File("/sdcard/ehome/img/repair");
			if (!vDir.exists()) {
				vDir.mkdirs();
			}
			Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Date d = new Date();
			// The path is stored before launch because the camera result carries only the request
			// code, and onActivityResult finds the file by this name.
			imgnames[index]="/sdcard/ehome/img/repair/"+System.currentTimeMillis()+".jpg";
			File vFile = new File(imgnames[index]);
			Uri uri = Uri.fromFile(vFile);

			it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			// Asks the camera app to keep the output within 160000 bytes.
			it.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 160000l);

			// Request code index+1 gives 1..3 for slots 0..2.
			startActivityForResult(it, index+1);
		}
	}
	void selphoto(int index){
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code index+11 gives 11..13 for slots 0..2.
		startActivityForResult(intent, index+11);
	}
	/**
	 * 将图片压缩为JPEG字节，并写回对应的图片文件
	 */
	public byte[] Bitmap2Bytes(Bitmap bm,int index){
		// The returned bytes are a quality-50 JPEG of bm, produced in memory apart from the file
		// write.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 50 , baos);
		// Writes the file at imgnames[index] in the repair folder: over the camera's file, or as a
		// copy of a gallery pick.
		File file=new File(imgnames[index]);
		try {
			// A failed file write is only logged. The bytes are still returned and the upload goes
			// on.
			file.createNewFile();
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(file));
			bitmaps[index].compress(Bitmap.CompressFormat.JPEG, 50 , bos);
			
			bos.flush();
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return baos.toByteArray();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees each decoded bitmap, so the arrays must not be drawn or uploaded afterwards.
		for(int i=0;i<bitmaps.length;i++)
			if(bitmaps[i]!=null)
				bitmaps[i].recycle();

	}
}

/*
 * Builds a screen for filing a repair request (type 0) or a complaint (type 1) with a note and one
 * photo, then posts both to a server. onCreate builds the header and a five-row form. Tapping the
 * photo slot offers camera (request 0) or gallery (request 1). onActivityResult decodes the chosen
 * file into the shared bitmap field and shows a preview. Submit checks the note and photo, then
 * posts from a worker thread through Bitmap2Bytes. The handler's message 1 re-enables the button.
 * name, imgname and bitmap are set while picking and read by upload.
 */
package belnerel.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import belnerel.service.SocketHttpRequester;
import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.menu;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.AddView;
import wc.myView.BaseForm;

public class repair extends BaseActivity{
	/**
	 * Set in onCreate; setData and the upload thread reach the activity through it.
	 */
	public static repair instance = null;
	/**
	 * Stays null until a photo is decoded, and upload refuses to send without it.
	 */
	Bitmap bitmap;
	/**
	 * Absolute JPEG path in the repair folder: the camera writes to it, and Bitmap2Bytes writes
	 * the recompressed copy to it.
	 */
	String imgname;
	/**
	 * Timestamp string set when a photo source is chosen; it becomes both the local file name and
	 * the uploaded name.
	 */
	String name;
	BaseForm form;
	RelativeLayout pview;
	Button btn;

	int type = 0;            //0:报修 1:投诉
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base);
		instance = this;
		// setData must run before setHead and setBody, because they read headattrs and type.
		setHandler();
		setFrame();
		setData();
		setHead();
		setBody();
		refHead(headattrs[0]);
		
	}
	void setHandler(){
		// Message 1 turns the submit button back on after upload disables it.
		handler = new Handler(){//此处重写Handler类的handlerMessage方法来处理接收到的消息
			public void handleMessage(Message msg){
				switch(msg.what){
				case 1:
					if(btn!=null)btn.setEnabled(true);
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	void setData(){
		// A missing extra gives 0, so the screen defaults to a repair request.
		type = instance.getIntent().getIntExtra("type", 0);
		pagenum = 1;
		// There is only one page, so headattrs[0] is the header refreshed at the end of onCreate.
		headattrs = new HeadAttr[pagenum];
		for(int i=0; i<pagenum; i++){
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[]{"back", null, null};

			if(type==0)
				headattrs[i].title = tools.International("报修");
			else
				headattrs[i].title = tools.International("投诉");
		}
	}
	
	void setBody(){
		pview = (RelativeLayout)findViewById(R.id.pview);
		int margintop = bodytop;

		form = new BaseForm(this);
		// This fixed id lets the submit button be placed below the form with a BELOW rule.
		form.setId(201606201);
		rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlparams.topMargin = margintop;
		form.setLayoutParams(rlparams);
		
		BaseForm.Attr attr = form.getAttr();
		// Rows by index are 0 area, 1 room, 2 user, 3 note and 4 photo; the getEditTextByIndex
		// calls below rely on this order.
		attr.num = 5;
		if(type==0){
			attr.names = tools.International(new String[]{"小区", "房间", "用户","报修内容","上传照片"});
			attr.hits = tools.International(new String[]{"", "", "","不超过25个汉字",""});
		}
		else{
			attr.names = tools.International(new String[]{"小区", "房间", "用户","投诉内容","上传照片"});
			attr.hits = tools.International(new String[]{"", "", "","不超过200个汉字",""});
		}
		// The first three values come from sysinfo and are locked just below, so only the note is
		// editable.
		attr.values = tools.International(new String[]{sysinfo.areaname, sysinfo.roomid, sysinfo.username, "",""});
		form.setAttr(attr);
		form.getEditTextByIndex(0).setEnabled(false);
		form.getEditTextByIndex(1).setEnabled(false);
		form.getEditTextByIndex(2).setEnabled(false);
		form.getEditTextByIndex(3).setLines(2);
		form.getEditTextByIndex(3).setMaxLines(5);
		TableRow.LayoutParams trparams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
		trparams.weight = 7.5f;
		form.getEditTextByIndex(3).setLayoutParams(trparams);

		TableRow tr = form.getTableRowByIndex(4);
		// The photo row's second child is removed and replaced by the clickable image added at the
		// end of the row.
		tr.removeViewAt(1);
		ImageView img = new ImageView(this);
		trparams = new TableRow.LayoutParams(0, dp10*4);
		trparams.weight = 7.5f;
		trparams.leftMargin = dp10*1;
		// onActivityResult finds the preview through this id.
		img.setId(R.id.imageView1);
		img.setLayoutParams(trparams);
		img.setImageResource(R.drawable.add2);
		img.setPadding(dp1*5, dp1*5, dp1*5, dp1*5);
		img.setScaleType(ImageView.ScaleType.FIT_START);
		
		img.setClickable(true);
		img.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getPhoto();
			}
		});
		tr.addView(img);

		pview.addView(form);
		
		margintop += dp10*5*form.getAttr().num;
		btn = AddView.getInstance().AddButtonInRelative(this, pview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10*5, dp10, dp10);
		((RelativeLayout.LayoutParams)btn.getLayoutParams()).addRule(RelativeLayout.BELOW, 201606201);
		btn.setText(tools.International("提交"));
		btn.setBackgroundResource(R.drawable.btn_style_login);
		btn.setTextColor(Color.WHITE);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				upload();
			}
		});
	}
	void getPhoto(){
		String[] ops = tools.International(new String[]{"拍照", "相册"});
		menu.select(this, tools.International("操作"), ops, new menu.DialogItemSelected(){
			@Override
			public void onItemClick(DialogInterface dialog, int which) {
				// Item 0 is the camera; any other choice opens the gallery.
				if(which == 0){
					takephoto();
				}
				else{
					selphoto();
				}
			}
		});
	}
	void takephoto(){
		String status=Environment.getExternalStorageState();//判断SD卡是否可用
		// Without mounted storage only an alert is shown, so name, imgname and bitmap keep their
		// earlier values.
		if(!status.equals(Environment.MEDIA_MOUNTED)){//SD卡不可用时给出提示
			app.alert0(tools.International("SD卡不可用"));
		}
		else{
			File dir = new File("/sdcard/ehome/img/repair");
			if(!dir.exists()){
				// The folder must exist before the camera is asked to write into it.
				dir.mkdirs();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//开启相机

			Date now = new Date();
			// For example, name "12345" gives imgname "/sdcard/ehome/img/repair/12345.jpg".
			name = System.currentTimeMillis()+"";//设置图片文件名称
			imgname = "/sdcard/ehome/img/repair/"+name+".jpg";
			File vFile = new File(imgname);
			Uri uri=Uri.fromFile(vFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);//设置图片存储路径
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 160000L);
			// Request code 0 sends the result to the camera branch of onActivityResult.
			startActivityForResult(intent,0);//开启相机功能
		}
	}
	void selphoto(){
		// imgname is not set here; the gallery branch of onActivityResult builds it from this
		// name.
		name = System.currentTimeMillis()+"";//设置图片文件名称
		Intent intent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent,1);
	}
	   /**
     * 获得照片后，加载到imageview中（包含回调）
     */
    @Override
    //重写此方法获得照片以及延伸照片
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.i("wc_UI", "----ActivityResult--requestcode="+requestCode+"---resultCode="+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves bitmap and the preview unchanged.
        if (resultCode==RESULT_OK){
            if(requestCode==0){
				String fileName = imgname;
				File file = new File(fileName);
				if(file.exists()){
					// The sample size is the whole part of log10 of the size in KB, never below 1.
					// For 300 KB, log10 300 is 2.47, giving 2. For 50 KB or 0 bytes it is 1, and
					// 10240 KB gives 4. BitmapFactory rounds the value down to a power of two.
					int k = (int)file.length()/1024;
					k = k<=0?1:k;
					k = (int)Math.log10(k);
					k = k<=0?1:k;
					BitmapFactory.Options opts = new BitmapFactory.Options(); 
					opts.inSampleSize = k; 
					bitmap = BitmapFactory.decodeFile(fileName, opts);

					ImageView img = (ImageView)findViewById(R.id.imageView1);
					if(img!=null){
						TableRow.LayoutParams trparams = (TableRow.LayoutParams)img.getLayoutParams();
						// The preview grows from four to twelve dp10 units once a photo is shown.
						trparams.height = dp10*12;
						img.setLayoutParams(trparams);
						
						img.setImageBitmap(bitmap);
					}
				}
            }
            else if(requestCode==1){
				Uri uri = data.getData();
				// 获取图片路径
			    String[] filePathColumn = { MediaStore.Images.Media.DATA };
			    // The picked content URI is resolved to a file path through the MediaStore DATA
			    // column; only the first row is read.
			    Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
			    cursor.moveToFirst();
			    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			    String path = cursor.getString(columnIndex);
			    cursor.close();
				
				// The chosen gallery file is only read; imgname names the copy in the repair folder
				// that Bitmap2Bytes writes.
				imgname = "/sdcard/ehome/img/repair/"+name+".jpg";
				File file = new File(path);
				if(file.exists()){
					// Same sample-size rule as the camera branch.
					int k = (int)file.length()/1024;
					k = k<=0?1:k;
					k = (int)Math.log10(k);
					k = k<=0?1:k;
					BitmapFactory.Options opts = new BitmapFactory.Options(); 
					opts.inSampleSize = k; 
					bitmap = BitmapFactory.decodeFile(path, opts);

					ImageView img = (ImageView)findViewById(R.id.imageView1);
					if(img!=null){
						TableRow.LayoutParams trparams = (TableRow.LayoutParams)img.getLayoutParams();
						trparams.height = dp10*12;
						img.setLayoutParams(trparams);
						
						img.setImageBitmap(bitmap);
					}
				}
            }
        }
    }
    void upload(){
		EditText et = form.getEditTextByIndex(3);
		String note = et.getText().toString();
		// An empty note stops the upload with a type-specific alert.
		if("".equals(note)){
			if(type==0)app.alert0(tools.International("报修内容不能为空"));
			else if(type==1) app.alert0(tools.International("投诉内容不能为空"));
			return;
		}
		// A photo must have been read: a camera or gallery opened and cancelled leaves no bitmap.
		// name, set when a source is chosen, becomes the uploaded file name.
		if(bitmap==null){
			app.alert0(tools.International("请上传图片"));
			return;
		}
		try {
			// Limits count GBK bytes, where a Chinese character takes two. For type 0, 24 Chinese
			// characters (48 bytes) pass and 25 (50 bytes) are refused. Type 1 accepts at most 399
			// bytes.
			byte[] bb = note.getBytes("GBK");
			if(type==0){
				if(bb.length>=50){
					app.alert0(tools.International("报修内容超过限制"));
					return;
				}
			}
			else if(type==1){
				if(bb.length>=400){
					app.alert0(tools.International("投诉内容超过限制"));
					return;
				}
			}
		} catch (UnsupportedEncodingException e1) {
			// If GBK is unavailable, the length check is skipped and the upload goes ahead.
			e1.printStackTrace();
		}
		// The button stays disabled until the worker thread sends message 1, so a second tap
		// cannot start a parallel post.
		btn.setEnabled(false);
		new Thread(new Runnable(){
			@Override
			public void run() {
				EditText et = form.getEditTextByIndex(3);
				String note = et.getText().toString();
				String imgname = repair.this.imgname;
				try {
					app.alert("type:"+type);
					// Bitmap2Bytes runs on this worker thread, so the file write and the JPEG
					// compression stay off the UI thread.
					byte[] rr = SocketHttpRequester.postBytes_repair(Bitmap2Bytes(bitmap), name+".jpg", note, type);
					// A non-null reply is shown as text, the screen closes, and the app's ref is
					// called. A null reply shows nothing.
					if(rr!=null){
						app.alert0(new String(rr));
						finish();
						app.getInstance().ref();
					}
				} catch (Exception e) {
					app.alert0(e.toString());
					e.printStackTrace();
				}
				// Reached after success, a null reply or an exception, so the button is always
				// re-enabled.
				instance.sendmsg(1, null, 0);
			}
			
		}).start();
	}
	
	   /**
	    * Compresses bm to JPEG at quality 50 in memory and returns those bytes. It also saves the
	    * bitmap field at the same quality to imgname; upload passes that field as bm.
	    */
	   public byte[] Bitmap2Bytes(Bitmap bm){   

           ByteArrayOutputStream baos=new ByteArrayOutputStream();   

           bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); 
           // The recompressed bitmap is written to imgname in the repair folder: over the camera's
           // file, or as a copy of the gallery pick.
           File file = new File(imgname);
           try {
               file.createNewFile();//新建文件
               BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));// 写文件，得到写文件的输出流  
               bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);//压缩  写文件 
               bos.flush();  
               bos.close();  
           } catch (IOException e) {
               // A failed file write is only logged; the in-memory bytes are still returned and
               // uploaded.
               e.printStackTrace();
           }

           return baos.toByteArray();   

        }   
      

}

/*
 * Shows a settings screen with three stacked buttons that control automatic recording through
 * Recorder. The first button flips sysInfo.recordauto between 0 and 1, saves it with setSysInfo
 * and then stops or resumes Recorder to match. Its label and colour come from setBtnStyle, which
 * reads the current flag. The other two buttons only stop or resume Recorder and leave the saved
 * setting unchanged.
 */
package belnerel.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import belnerel.inter.Recorder;
import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.Pub;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

import wc.myView.AddView;

public class wc_2 extends BaseActivity {
    static wc_2 instance;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        instance = this;
        setFrame();
        setDataAndBody();
        setHead();
   		refHead(headattrs[0]);    
    }

    void setDataAndBody(){
        pagenum = 1;
		
		headattrs = new HeadAttr[pagenum];
		for(int i=0;i<pagenum;i++){
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[]{"back",null,"menu"};
			headattrs[i].title = tools.International("Secret");
		}
		Button btn;
		// The three AddButtonInRelative calls differ only in their last argument (dp10*10, *15,
		// *20), which gives each button its own place.
		btn = AddView.getInstance().AddButtonInRelative(this, (RelativeLayout)rview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10*4, dp10, dp10*10);
		setBtnStyle(btn);
		btn.setTextColor(0xffffffff);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1 - value flips 0 to 1 and 1 to 0, assuming the flag only holds those two
				// values; the new value is saved as a string before the button is restyled from
				// it.
				Pub.getData().sysInfo.recordauto = 1 - Pub.getData().sysInfo.recordauto;
				Pub.getData().setSysInfo("recordauto", ""+Pub.getData().sysInfo.recordauto);
				setBtnStyle((Button)v);
				if(Pub.getData().sysInfo.recordauto ==0)
					Recorder.stop();
				else Recorder.resume();
			}
		});
		
		
		btn = AddView.getInstance().AddButtonInRelative(this, (RelativeLayout)rview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10*4, dp10, dp10*15);
		setBtnStyle(btn);
		btn.setTextColor(0xffffffff);
		// The fixed background and text set here replace what setBtnStyle just set, so this button
		// does not track the flag.
		btn.setBackgroundResource(R.drawable.btn_style_red);
		btn.setText("暂停自动录音");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Recorder.stop();
			}
		});

		btn = AddView.getInstance().AddButtonInRelative(this, (RelativeLayout)rview, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT, dp10*4, dp10, dp10*20);
		setBtnStyle(btn);
		btn.setTextColor(0xffffffff);
		btn.setBackgroundResource(R.drawable.btn_style_green);
		btn.setText("恢复自动录音");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Recorder.resume();
			}
		});
    	
    }
    
    void setBtnStyle(Button btn){
    	// A flag of 0 shows the "turn on" label on green, and any other value shows the "turn off"
    	// label on red.
    	if(Pub.getData().sysInfo.recordauto ==0){
    		btn.setText("开启自动录音");
    		btn.setBackgroundResource(R.drawable.btn_style_green);
    	}
    	else {
    		btn.setText("关闭自动录音");
    		btn.setBackgroundResource(R.drawable.btn_style_red);
    	}
    }
    
   
}

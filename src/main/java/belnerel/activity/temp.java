/*
 * Shows one static background image under a back-only header with a fixed title color; tapping
 * anywhere shows a fixed notice.
 */
package belnerel.activity;

import android.os.Bundle;
import android.view.View;

import belnerel.wc.newhome.BaseActivity;
import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class temp extends BaseActivity {

	void setData(){
		pagenum=1;
		headattrs = new HeadAttr[pagenum];
		for (int i = 0; i < pagenum; i++) {
			headattrs[i] = new HeadAttr();
			headattrs[i].iconame = new String[3];
			headattrs[i].iconame[0]="back";
			headattrs[i].title =tools.International("花易借");
			headattrs[i].color = 0xff27a2f0;
		}
	}
	void setBody(){
		rview.setBackgroundResource(R.drawable.temp1);
		rview.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				app.alert0("暂时仅支持深圳地区，敬请期待");
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		instance = this;
		setFrame();
		setHead();
		// setData fills headattrs, which refHead reads below, so it must stay before refHead.
		setData();
		setBody();
		refHead(headattrs[0]);
	}
	
}

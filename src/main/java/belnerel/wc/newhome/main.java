/*
 * Builds and runs the app's main screen: five content pages in a pager that cannot be swiped,
 * switched by a bottom menu, plus a header whose look follows the selected page and a floating
 * open-door button. The home page is assembled from quick buttons, service tiles and
 * server-configured ads and goods. Other screens and HTTP callbacks reach this screen only through
 * the static sendmsg2 calls, which post numbered messages to the handler; the handler then does
 * the view work. The static instance field ties those calls to the live activity. onCreate must
 * run setHandler, setData, setBody, setHead and setFoot in that order before the first page is
 * selected. mainbtnClick maps numbered entries to target screens for every home button.
 */
package belnerel.wc.newhome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import belnerel.activity.RecordType;
import belnerel.activity.ViewFind;
import belnerel.activity.ViewMy;
import belnerel.activity.alarmGate;
import belnerel.activity.callto;
import belnerel.activity.locationToArea;
import belnerel.activity.login;
import belnerel.activity.more;
import belnerel.activity.opendoor;
import belnerel.activity.record_;
import belnerel.activity.redpacket;
import belnerel.activity.repair;
import belnerel.activity.setting;
import belnerel.activity.shopnav;
import belnerel.activity.userinfo;
import belnerel.activity.web0;
import belnerel.activity.web1;
import belnerel.activity.web_o2o;
import belnerel.activity.zhimaB;
import belnerel.inter.WxPay;
import belnerel.service.UpdateService;
import belnerel.wc.wjy.R;

import wc.myView.BaseButton;
import wc.myView.BasePagerAdapter;
import wc.myView.BaseScrollView;
import wc.myView.BaseViewPager;
import wc.myView.BottomMenu;
import wc.myView.MyAdv;
import wc.myView.MyAnimation;

/**
 * Main activity whose handler, built in setHandler, is the single place where posted message codes
 * become UI updates, so every static ...InMain helper depends on it.
 */
@SuppressLint("NewApi")
public class main extends BaseActivity {
    /**
     * Most recently created main activity, set in onCreate and never cleared here; sendmsg2 and
     * restart act on it while it is non-null and do nothing before the first onCreate.
     */
    static main instance;
    /**
     * Time of the last back press that showed the exit prompt; starting at 0 makes the first press
     * always prompt.
     */
    private long lastTimeClickBack = 0;
    private LinearLayout opendoor_ll;
    public BaseViewPager viewpager;
    public BottomMenu bottommenu;
    private ViewFind find;
    private ViewMy my;
    private MyAdv myadv;
    /**
     * Index of the selected page, -1 until the first bottom-menu click; it also indexes headattrs
     * and bottommenu.btns, so it must hold a valid page before header icons can be refreshed.
     */
    private int pageindex;
    /**
     * One inflated page view per page, in page order; setContent looks up the pview container
     * inside each.
     */
    private ArrayList<View> pageslist;
    float sry0;
    /**
     * Rotation started by the simple-UI refresh entry (mainbtnClick case 7); message 11 cancels
     * and clears it.
     */
    Animation refanim = null;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);// 加载主布局

        // Published before the rest of setup so that messages posted during it already reach this
        // activity.
        instance = main.this;

        // The handler has to exist before any sendmsg2 call below, such as those made from
        // setOnlineStatu or from the version-check callbacks.
        setHandler();

        setFrame();

        // setData fixes pagenum and headattrs, which setBody (page count) and the bottom-menu
        // click handler (header per page) read; setFoot comes after setBody because its click
        // handler drives viewpager and pageslist.
        setData();
        setBody();
        setHead();
        setFoot();

        // Reset to -1 so that the simulated click on the first menu button sees a different index,
        // skips unchecking a previous button, builds page 0 and refreshes the header for it.
        pageindex = -1;
        bottommenu.btns[0].performClick();

        // Runs after the first page is selected because it reads the header icon from
        // headattrs[pageindex].
        setOnlineStatu();

        // Launch option read from the start intent: 11 opens the door screen on top of this one
        // and forwards op and str1; 2 opens the record screen and finishes this activity; any
        // other value, including an absent extra (0), stays here.
        if (getIntent().getIntExtra("op", 0) == 11) {
            Intent it = new Intent(main.this, opendoor.class);
            it.putExtra("op", getIntent().getIntExtra("op", 0));
            it.putExtra("str1", getIntent().getStringExtra("str1"));
            startActivity(it);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
        } else if (getIntent().getIntExtra("op", 0) == 2) {
            Intent it = new Intent(main.this, record_.class);

            startActivity(it);
            // main is finished here, so the record screen replaces it instead of stacking on top
            // of it.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.none);
        }

        // Location tracking is set up before it is started; both calls are static on
        // locationToArea.
        locationToArea.setupLocal();
        locationToArea.startLocal();
        // 检查服务程序版本
        udpfunc.getServerVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared flag is reset on every return to the foreground, before the badge refresh.
        udpfunc.stopAppWhenOpened = false;
        refRecordNum();

        // The alarm check is posted as message 12 with a 1000 ms delay, so the handler runs it
        // after resume has finished rather than inside it.
        sendmsg2(12, null, 1000);// 检查报警
    }

    void setHandler() {
        // Dispatches the message codes posted by sendmsg/sendmsg2. msg.obj must have the type each
        // case casts to: String for 2, 4, 8 and 10, JSONObject for 1 and 9, WxPay for 100. Any
        // other type throws ClassCastException. Every code, known or not, ends in the default
        // Handler.handleMessage.
        handler = new Handler() {
            @SuppressLint("NewApi")
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 12:
                        app.checkAlarm();
                        break;
                    case 11:
                        // 停动画
                        if (tools.isUISimple()) {// 刷新系统
                            if (refanim != null) {
                                refanim.cancel();
                                refanim = null;
                            }
                        }
                        break;
                    case 10:
                        // 抢到红包：弹框
                        menu.MsgBox(main.this, "红包", (String) msg.obj, new menu.DialogCloseing() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 1) {
                                    toPage(main.this, redpacket.class);
                                }
                            }
                        });
                        break;
                    case 9:
                        homegoodsGot((JSONObject) msg.obj);
                        break;
                    case 8:
                        // 版本更新
                        serverVersionGot(Float.parseFloat((String) msg.obj));
                        break;
                    case 7:
                        // 消息数量 刷新
                        refRecordNum();
                        break;
                    case 6:
                        restart();
                        break;
                    case 5:
                        // 刷新在线状态
                        setOnlineStatu();
                        break;
                    case 4:
                        // 定时切换显示图片
                        if (myadv != null) {
                            // msg.obj carries the target page as a decimal string; for example "2"
                            // shows page 2 without a scroll animation.
                            int pindex = Integer.parseInt((String) msg.obj);
                            myadv.viewpager.setCurrentItem(pindex, false);
                        }
                        break;
                    case 3:
                        // 轮播显示
                        if (myadv != null) {
                            myadv.Loop(false);
                        }
                        break;
                    case 2:
                        // 微友模块：根据后台信息定制
                        if (myadv != null) {
                            // Applies the banner file-name list fetched in HomeLoad, then
                            // re-applies the server-configured home buttons, which the same fetch
                            // may have replaced.
                            myadv.setAdv((String) msg.obj);
                        }
                        setAdvBtns();
                        break;
                    case 1:
                        // Dropped when the discover page has not been built yet.
                        if (find != null) {
                            find.dataGot((JSONObject) msg.obj);
                        }
                        break;
                    case 100:
                        app.log("开始支付");
                        // The payment object is built elsewhere; only pay() runs here, on the
                        // handler.
                        WxPay wxpay = (WxPay) msg.obj;
                        wxpay.pay();
                        break;
                    case -1:
                        app.log("程序退出");
                        // ExitApp posts this with an 800 ms delay, so its broadcast and finish()
                        // run before the app is stopped.
                        app.getInstance().stopApp();
                        break;
                }

                super.handleMessage(msg);
            }

        };
    }

    // main相关方法：HeadAttr：刷新
    public void refHead(HeadAttr ha) {
        // The base class applies the header attributes first; the alpha set below then overrides
        // the header's opacity.
        super.refHead(ha);
        // The header is transparent only on the home page (0) with color 0, and only when its
        // title is the area name. A prompt title such as the not-logged-in text, or a null
        // areaname, leaves it fully opaque.
        if (pageindex == 0 && ha.color == 0 && Pub.getData().sysInfo.areaname != null && Pub.getData().sysInfo.areaname.equals(super.getBaseTitle())) {
            setHeadAlpha(0.0f);
        } else {
            setHeadAlpha(1.0f);
        }

        // Header icons depend on the page, so the online icon is re-applied every time the header
        // changes.
        setOnlineStatu();

    }

    static public void refRecordNumInMain() {
        // Static entry for other screens; the badge refresh itself runs on the handler as code 7.
        sendmsg2(7, null, 0);
    }

    public void serverVersionGot(float ver) {
        // Stored before the comparison, so other code sees the server version even when no dialog
        // is shown.
        Pub.getData().appInfo.serverVersion = ver;
        if (Pub.getData().appInfo.serverVersion > Pub.getData().appInfo.localVersion) {
            // The update dialog appears only when the server version is strictly greater: server
            // 2.1 over local 2.0 prompts, while equal versions go on to the red-packet query
            // instead. The back key cannot dismiss it; only its buttons close it.
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.mydialog))
                    .setMessage(tools.International("发现新版本,建议立即升级使用。"))
                    .setTitle(tools.International("更新提示"))
                    .setPositiveButton(tools.International("后台升级"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // 后台下载
                            Intent updateIntent = new Intent(main.this, UpdateService.class);
                            // The download runs in UpdateService, which receives only the app name
                            // from resources.
                            updateIntent.putExtra("app_name", getResources().getString(R.string.app_name));
                            startService(updateIntent);
                        }
                    })
                    .setNegativeButton(tools.International("取消"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(false).show();
        } else {

            // 红包询问：
            try {

                // The newest stored red-packet time is passed to getRedpacket as the reference
                // time.
                Cursor c = Pub.sqlread("redpackets", "select max(stime) from redpackets");
                // Fallback reference time used when the table is empty or max() yields null.
                String reftime = "2014-1-1";

                // Reads at most the first row; the aggregate returns a single row, and the break
                // stops after it.
                while (c.moveToNext()) {
                    if (c.getString(0) != null) {
                        reftime = c.getString(0);
                    }
                    break;
                }
                c.close();

                // Skipped when no user is logged in (empty username).
                if (!"".equals(Pub.getData().sysInfo.username)) {
                    Pub.getData().httpRequest.getRedpacket(reftime, new HttpRequest.HttpResult() {
                        @Override
                        public void onSuccess(JSONObject root) {
                            try {
                                // Both arrays are stored locally before the summary is built;
                                // InsertData receives 2 as its third argument.
                                Pub.getTableByName("redpackets").InsertData(root, "data1", 2);
                                Pub.getTableByName("redpackets").InsertData(root, "data2", 2);

                                JSONArray data1 = root.getJSONArray("data1");

                                int num = data1.length();

                                float hbMoney = 0;
                                // Starts at 10, so a discount is reported only when some entry is
                                // below 10; for example, entries 8.5 and 9 give 8.5.
                                float zhekouMin = 10.0f;
                                // Worked case: rows (type "1", 5), (type "2", 3) and (type "3",
                                // 8.5) give hbMoney 8.0 and zhekouMin 8.5, so both lines appear in
                                // the message.
                                for (int i = 0; i < num; i++) {
                                    JSONObject jo0 = (JSONObject) data1.get(i);

                                    // type is compared as a string. "1" and "2" add their money to
                                    // the red-packet total, and every other entry counts as a
                                    // discount whose lowest value is kept. A type sent as a JSON
                                    // number compares unequal and lands in the discount branch.
                                    if ("1".equals(jo0.get("type")) || "2".equals(jo0.get("type"))) {
                                        hbMoney += Float.parseFloat(jo0.getString("money"));
                                    } else {
                                        zhekouMin = Math.min(zhekouMin, Float.parseFloat(jo0.getString("money")));
                                    }
                                }
                                String msg = "";
                                if (hbMoney > 0) {
                                    msg += "恭喜您获得<font color=#ff0000>" + hbMoney + "</font>元红包。<br/>";
                                }
                                if (zhekouMin < 10) {
                                    msg += "恭喜您获得<font color=#ff9900>" + zhekouMin + "</font>折优惠券。<br/>";
                                }

                                // No dialog is shown when neither amount qualifies; otherwise the
                                // HTML text goes to the handler as message 10, which builds the
                                // dialog.
                                if (!"".equals(msg)) {
                                    msg += "<br/><font>是否查看</font>";
                                    sendmsg2(10, msg, 0);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailed() {
                            // Failure posts -1 through record_.sendmsg2, not through this class's
                            // handler.
                            record_.sendmsg2(-1, null, 0);
                        }
                    });

                }
            } catch (Throwable e) {
            }

        }
    }

    public void refRecordNum() {
        // The badge view is created on the first call and reused; later calls only toggle its
        // visibility.
        if (tv_msgnum == null) {
            tv_msgnum = new TextView(this);
            tv_msgnum.setBackgroundResource(R.drawable.btn_style_msgnum);
            if (tools.isLANDSCAPE(this)) {
                // Landscape: a 6dp dot layered in the FrameLayout that holds rview, 12dp from the
                // top and 28dp from the left.
                flparams = new FrameLayout.LayoutParams(dp1 * 6, dp1 * 6);
                flparams.topMargin = dp1 * 12;
                flparams.leftMargin = dp1 * 28;
                tv_msgnum.setLayoutParams(flparams);
                FrameLayout framelayout = (FrameLayout) rview.getParent();
                framelayout.addView(tv_msgnum);
                tv_msgnum.bringToFront();
            } else {
                // Portrait: placed inside rview, 34dp above bodytop (the content top) and 28dp
                // from the left.
                rlparams = new RelativeLayout.LayoutParams(dp1 * 6, dp1 * 6);
                rlparams.topMargin = bodytop - dp1 * 34;
                rlparams.leftMargin = dp1 * 28;
                tv_msgnum.setLayoutParams(rlparams);
                rview.addView(tv_msgnum);
                tv_msgnum.bringToFront();
            }
        }

        // A positive total of records shows the dot; zero or a negative value hides it.
        int num = RecordType.getAllRecordNum();
        if (num > 0) {
            tv_msgnum.setVisibility(View.VISIBLE);
        } else {
            tv_msgnum.setVisibility(View.GONE);
        }
    }

    static public void setOnlineStatuInMain() {

        // The icon update is posted to the handler as code 5, so this static method never touches
        // views itself.
        sendmsg2(5, null, 0);

        if (Pub.getData().sysInfo.online) {
            // Refresh throttle: 3600000 * 6 ms is six hours. lastautoreftime starts at 0, so the
            // first call while online always refreshes; later calls refresh only when more than
            // six hours have passed since the last one.
            if (System.currentTimeMillis() - lastautoreftime > 3600000 * 6) {
                app.getInstance().ref();
                lastautoreftime = System.currentTimeMillis();
            }
        }

    }

    public void setOnlineStatu() {
        try {

            // Any failure is swallowed and leaves the icon as it was, for example pageindex still
            // at -1 or a page without icon names.
            ImageView img = (ImageView) head.findViewById(R.id.headleftimg);
            if (Pub.getData().sysInfo.online) {
                // Online uses the page's first header icon name; offline uses the fixed msg_off
                // image on every page.
                img.setImageResource(tools.getImageIdByName(headattrs[pageindex].iconame[0]));
            } else {
                img.setImageResource(tools.getImageIdByName("msg_off"));
            }
        } catch (Exception ex) {
        }
    }

    static public void restartInMain() {
        // The restart is deferred to the handler as code 6.
        sendmsg2(6, null, 0);
    }

    static public void restart() {
        // Starts a fresh main activity from the current instance and finishes the old one, so
        // onCreate rebuilds every page from the current login and area data.
        if (instance != null) {
            Activity curActivity = instance;
            Intent it = new Intent(instance, main.class);
            curActivity.startActivity(it);
            curActivity.finish();
            curActivity.overridePendingTransition(R.anim.none, R.anim.zoomout);
        }
    }

    /**
     * Time in ms of the last automatic refresh triggered by setOnlineStatuInMain; being static, it
     * survives restart().
     */
    public static long lastautoreftime = 0;
    // main相关方法：
    private RelativeLayout advgoods_rl;

    // main相关方法：HeadAttr：设置数据源
    void setData() {
        // Five pages; page 2 gets only a default HeadAttr, with no title or icons set here.
        pagenum = 5;// 页面数量

        headattrs = new HeadAttr[pagenum];
        for (int i = 0; i < pagenum; i++) {
            headattrs[i] = new HeadAttr();
            if (i == 0) {
                // The portrait home header starts transparent (color 0); landscape keeps the
                // default color.
                if (!tools.isLANDSCAPE(this)) {
                    headattrs[i].color = 0;
                }

                // The home title is computed from login and area state in mainTitleStr.
                headattrs[i].title = mainTitleStr();

                // Index 0 is the left icon that setOnlineStatu reads; null entries on the other
                // pages leave that slot without an icon name.
                headattrs[i].iconame = new String[]{
                        "msg", "pos", "setting"
                };
            } else if (i == 1) {
                headattrs[i].title = tools.International("发现");
                headattrs[i].iconame = new String[]{
                        "msg", null, "setting"
                };
            } else if (i == 3) {
                headattrs[i].title = tools.International("邻里");
                headattrs[i].iconame = new String[]{
                        "msg", null, "setting"
                };
            } else if (i == 4) {
                headattrs[i].title = tools.International("我的");
                headattrs[i].iconame = new String[]{
                        "msg", null, "setting"
                };
            }
        }

    }

    String mainTitleStr() {
        // Checked in order. With no area (areaid 0 or less), an empty username gives the
        // not-logged-in prompt and otherwise the pick-an-area prompt. The fixed roomid value gives
        // the complete-your-info prompt when name or phone is empty, and otherwise the
        // awaiting-approval text. In all other cases the title is the area name, which refHead
        // compares for header transparency.
        if (Pub.getData().sysInfo.areaid <= 0) {
            if ("".equals(Pub.getData().sysInfo.username)) {
                return tools.International("未登录");
            } else {
                return tools.International("未选择小区");
            }
        } else if ("9999010101".equals(Pub.getData().sysInfo.roomid)) {
            if ("".equals(Pub.getData().sysInfo.name) || "".equals(Pub.getData().sysInfo.phone)) {
                return tools.International("请完善个人信息");
            } else {
                return tools.International("物管审核中");
            }
        } else {
            // 当前小区
            return Pub.getData().sysInfo.areaname;
        }
    }

    /**
     * Eight service tiles built in HomeLoad, in two rows of four; ad3json entries address them by
     * a 1-based number.
     */
    BaseButton[] sbtns;
    /**
     * Second row of home quick buttons (numbers 5 to 8); setAdvBtns and the simple-UI refresh in
     * mainbtnClick read its children by position.
     */
    BottomMenu qbtnpl;
    /**
     * Vertical container for the three home sections below the large buttons; child 1 is the extra
     * service row, hidden until ad3json uses a number above 4.
     */
    private LinearLayout h5s;

    // main相关方法：
    void setFoot() {
        // The menu is created before its layout is chosen so that its default Attr, including its
        // height, can be read.
        bottommenu = new BottomMenu(this);// 底部菜单，默认显示在最底部

        FrameLayout framelayout;
        if (tools.isLANDSCAPE(this)) {
            BottomMenu.Attr ba = bottommenu.getAttr();

            flparams = new FrameLayout.LayoutParams(tools.dip2px(this, 48), LayoutParams.MATCH_PARENT);
            flparams.gravity = Gravity.RIGHT;
            bottommenu.setLayoutParams(flparams);

            // Landscape: the menu becomes a 48dp column on the right, added to the FrameLayout
            // around rview; its attributes are read before the style change and set back after it.
            bottommenu.setLandscapeStyle(0);
            bottommenu.setAttr(ba);

            framelayout = (FrameLayout) rview.getParent();
            framelayout.addView(bottommenu);
        } else {
            // 底部菜单，显示在屏幕最底部 layout position
            BottomMenu.Attr ba = bottommenu.getAttr();
            // Portrait: full width, with the height taken from the menu's own Attr, pinned to
            // rview's bottom with 1dp of top padding.
            rlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ba.height);
            rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            bottommenu.setPadding(0, tools.dip2px(this, 1), 0, 0);
            bottommenu.setLayoutParams(rlparams);

            bottommenu.setAttr(ba);

            rview.addView(bottommenu);
        }

        BaseButton[] ops = bottommenu.btns;// 取得底部按钮对象

        for (int i = 0; i < ops.length; i++) {
            if (ops[i] != null) {

                // The button's position is stored as a tag so that each listener can read which
                // page it stands for.
                ops[i].setTag(R.id.tag_1, i);// 设置每个按钮的属性

                ops[i].setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        BaseButton btn = (BaseButton) v;
                        int btnidx = Integer.parseInt(btn.getTag(R.id.tag_1).toString(), 10);
                        // Simple UI: buttons 1 and 3 open screens instead of pages and return
                        // early, so pageindex and the checked button stay unchanged.
                        if (tools.isUISimple()) {
                            if (btnidx == 1) {
                                toPage(main.this, record_.class);
                                overridePendingTransition(R.anim.slide_in_left, R.anim.none);
                                return;
                            } else if (btnidx == 3) {
                                toPage(main.this, callto.class);
                                return;
                            }
                        }

                        // On a new page: uncheck the previous button (none when pageindex is -1),
                        // check this one, jump without animation and build the page if it is
                        // empty. pageindex is updated before refHead because refHead reads
                        // headattrs[pageindex] through setOnlineStatu.
                        if (btnidx != pageindex) {

                            if (pageindex >= 0) {
                                BaseButton btn2 = bottommenu.btns[pageindex];
                                btn2.Check(false);
                            }
                            btn.Check(true);

                            viewpager.setCurrentItem(btnidx, false);
                            setContent(btnidx, false);
                            pageindex = btnidx;

                            refHead(headattrs[pageindex]);
                        } else {
                            // Tapping the current page's button again forces a rebuild of its
                            // content.
                            setContent(pageindex, true);
                        }
                    }
                });
            }
        }

        if (tools.isLANDSCAPE(this)) {
            opendoor_ll = new LinearLayout(this);
            opendoor_ll.setBackgroundResource(R.drawable.btn_style_opendoor);
            opendoor_ll.setLongClickable(true);

            // A square of hh*7/6 with an hh/6 margin; for example, hh of 120 px gives a 140 px
            // button 20 px from the edge. In landscape it is centered vertically against the right
            // side.
            flparams = new FrameLayout.LayoutParams(app.getInstance().ui.hh * 7 / 6, app.getInstance().ui.hh * 7 / 6);
            flparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            flparams.rightMargin = app.getInstance().ui.hh / 6;
            opendoor_ll.setLayoutParams(flparams);
            opendoor_ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(main.this, opendoor.class);
                    startActivity(it);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
                }
            });

            ((FrameLayout) rview.getParent()).addView(opendoor_ll);
        } else {
            opendoor_ll = new LinearLayout(this);
            opendoor_ll.setBackgroundResource(R.drawable.btn_style_opendoor);
            opendoor_ll.setLongClickable(true);
            rlparams = new RelativeLayout.LayoutParams(app.getInstance().ui.hh * 7 / 6,
                    app.getInstance().ui.hh * 7 / 6);
            // Portrait: centered horizontally above the bottom edge; it is added after the menu,
            // so it is drawn over the menu's middle.
            rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlparams.bottomMargin = app.getInstance().ui.hh / 6;
            opendoor_ll.setLayoutParams(rlparams);
            opendoor_ll.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(main.this, opendoor.class);
                    startActivity(it);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.none);
                }
            });
            rview.addView(opendoor_ll);
        }
    }

    void setBody() {
        // 构建内容页

        pageslist = new ArrayList<View>();

        getLayoutInflater();
        for (int i = 0; i < pagenum; i++) {
            // Every page starts from the same base layout; its content goes into pview later, on
            // demand.
            View vo = tools.getViewByXml(this, R.layout.base);// 加载布局文件

            pageslist.add(vo);
            if (i == 0) {
                // scrollview的属性变化：header动画
                if (!tools.isLANDSCAPE(this)) {
                    // Only the portrait home page fades the header as it scrolls.
                    BaseScrollView sv = (BaseScrollView) vo.findViewById(R.id.scrollView1);
                    sv.setOnScrollChanged(new BaseScrollView.MyScrollViewListener() {
                        @Override
                        public void onScrollChanged(BaseScrollView scrollview, int x, int y, int oldx, int oldy) {
                            // 120dp threshold: past it the header takes the UI back color; within
                            // it the header is transparent and its alpha grows with y.
                            int h = tools.dip2px(main.this, 120);
                            if (y > h) {
                                // The color check makes the refresh and fade-in run once per
                                // threshold crossing, not on every scroll event.
                                if (headattrs[0].color != app.getUI().backcolor) {

                                    headattrs[0].color = app.getUI().backcolor;
                                    refHead(headattrs[0]);
                                    MyAnimation.show(head, 500);
                                }
                            } else {
                                if (headattrs[0].color != 0) {
                                    headattrs[0].color = 0;
                                    refHead(headattrs[0]);
                                    MyAnimation.show(head, 500);
                                }

                                // For example, with h at 360 px and y at 180 the alpha is 0.5; y
                                // at 0 gives a fully transparent header.
                                setHeadAlpha(y / (float) h);

                                if (myadv != null) {
                                    // The banner receives the same scroll offset and threshold.
                                    myadv.setRadian(y, h);
                                }
                            }
                        }
                    });
                }
            }
        }

        viewpager = new BaseViewPager(this);
        viewpager.setBackgroundColor(0xfff1f1f1);
        // Swiping is disabled; pages change only through the bottom menu.
        viewpager.canScrol(false);

        rlparams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        if (!tools.isLANDSCAPE(this)) {
            // Portrait leaves hh px at the bottom for the menu; in landscape the menu sits at the
            // side instead.
            rlparams.setMargins(0, 0, 0, app.getInstance().ui.hh);
        }
        viewpager.setLayoutParams(rlparams);

        // 放置viewpager(主体) 引用ViewPager
        viewpager.setAdapter(new BasePagerAdapter(pageslist));
        viewpager.setCurrentItem(0);

        rview.addView(viewpager);// 将viewpager(主体)
        viewpager.setCurrentItem(0);

    }

    public void setContent(int index, boolean ref) {
        // index must be below pagenum, and the page's base layout must contain pview.
        RelativeLayout pview = (RelativeLayout) pageslist.get(index).findViewById(R.id.pview);

        // Content is built only once unless ref is true; ref clears the container first.
        if (pview.getChildCount() == 0 || ref) {
            if (ref) {
                pview.removeAllViews();
            }
            if (index == 0) {
                HomeLoad(pview);
            } else if (index == 1) {
                FindLoad(pview);
            } else if (index == 3) {
            } else if (index == 4) {
                MyLoad(pview);
            }
        }
    }

    /**
     * Applies server-configured buttons, tiles and goods to the home page; nothing runs in the
     * simple UI, where those views are not built. Each ad string is skipped when it equals the
     * blank marker JSON, and is otherwise parsed as an object holding a rows array.
     */
    void setAdvBtns() {
        // 微友模块：根据后台信息定制
        if (!tools.isUISimple()) {

            // ad2json 设置qbtn
            if (!"{\"result\":\"blank\"}".equals(Pub.getData().sysInfo.ad2json)) {
                app.log("设置qbtn");

                // Needs the quick buttons from HomeLoad; until they exist, the ad2 settings are
                // ignored.
                if (qbtnpl != null) {
                    try {
                        // name, no , ico ,url
                        app.log(Pub.getData().sysInfo.ad2json);
                        JSONObject jo = (JSONObject) new JSONTokener(Pub.getData().sysInfo.ad2json).nextValue();
                        JSONArray ja = jo.getJSONArray("rows");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo0 = (JSONObject) ja.get(i);
                            final String no = jo0.getString("no");
                            final String ico = jo0.getString("ico");
                            final String name = jo0.getString("name");
                            final String url = jo0.getString("url");

                            BaseButton btn = null;
                            // Only numbers 6 and 8 are configurable; in the second row (numbers 5
                            // to 8) they sit at children 1 and 3.
                            if ("6".equals(no)) {
                                btn = (BaseButton) qbtnpl.getChildAt(1);
                            } else if ("8".equals(no)) {
                                btn = (BaseButton) qbtnpl.getChildAt(3);
                            }
                            if (btn != null) {
                                BaseButton.Attr ba = btn.getAttr();
                                if (!"".equals(name)) {
                                    ba.title = name;
                                }
                                // Icons under the bundled homemenu path keep the default image;
                                // any other icon has a leading ../ rewritten to the server's http
                                // root.
                                if (!ico.contains("data/ad2/homemenu")) {
                                    ba.iconame = ico.replace("../", "http://" + Pub.getData().sysInfo.server + "/");
                                }
                                btn.setAttr(ba);

                                // An empty url keeps the button's default click action.
                                if (!"".equals(url)) {
                                    btn.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            tools.toLink(main.this, url, name);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                        app.log("设置qbtn:" + e.toString());
                    }
                }

            }

            // ad3json 设置服务
            if (!"{\"result\":\"blank\"}".equals(Pub.getData().sysInfo.ad3json)) {
                app.log("设置服务");
                try {
                    // name, no , ico ,url
                    JSONObject jo = (JSONObject) new JSONTokener(Pub.getData().sysInfo.ad3json).nextValue();
                    JSONArray ja = jo.getJSONArray("rows");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo0 = (JSONObject) ja.get(i);

                        final String no = jo0.getString("no");
                        final String ico = jo0.getString("ico");
                        final String name = jo0.getString("name");
                        final String name2 = jo0.getString("name2");
                        final String url = jo0.getString("url");

                        BaseButton btn = null;
                        // no is a 1-based index into sbtns; for example, 6 picks sbtns[5], the
                        // second tile of the extra row. Any number above 4 also makes that row
                        // visible.
                        if (Integer.parseInt(no, 10) <= sbtns.length) {
                            btn = sbtns[Integer.parseInt(no, 10) - 1];
                        }
                        if (Integer.parseInt(no, 10) > 4) {
                            h5s.getChildAt(1).setVisibility(View.VISIBLE);
                        }
                        if (btn != null) {
                            BaseButton.Attr ba = btn.getAttr();
                            // The title keeps its default unless name or name2 is non-empty; then
                            // both are shown, name2 in red.
                            if (!"".equals(name) || !"".equals(name2)) {
                                ba.title = "<big>" + name + "</big><br/>"
                                        + "<font color=#ee0000>" + name2
                                        + "</font>";
                            }
                            if (!ico.contains("data/ad2/main_nav")) {
                                ba.iconame = ico.replace("../", "http://" + Pub.getData().sysInfo.server + "/");
                            }
                            // attr is assigned directly, and the image and text are set by hand
                            // below instead of through setAttr.
                            btn.attr = ba;

                            // Only http icons are loaded remotely; a local icon name is left as it
                            // is.
                            if (ba.iconame.indexOf("http") > -1) {
                                app.loadImage(btn.img, ba.iconame, false);
                            }

                            btn.tv.setText(Html.fromHtml(ba.title));
                            app.log("设置服务" + ba.title);

                            if (!"".equals(url)) {
                                btn.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tools.toLink(main.this, url, name);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    app.log("设置qbtn:" + e.toString());
                }

            }

            // ad4json 设置商品
            if (!"{\"result\":\"blank\"}".equals(Pub.getData().sysInfo.ad4json)) {
                app.log("设置商品");
                // name, no , ico ,url pid
                app.log(Pub.getData().sysInfo.ad4json);
                try {
                    JSONObject jo = (JSONObject) new JSONTokener(Pub.getData().sysInfo.ad4json).nextValue();
                    JSONArray ja = jo.getJSONArray("rows");
                    // Plan B lays configured goods tiles out in a grid; any other plan, or none,
                    // fetches goods by pid and fills a scrolling row through message 9.
                    if (!jo.isNull("plan") && "B".equals(jo.getString("plan"))) {
                        final int h = app.getInstance().ui.hh * 3;
                        // Four columns, each (screenWidth - 30dp)/4 wide, with the 30dp split into
                        // five 6dp gaps.
                        int w = (app.getInstance().ui.screenWidth - tools.dip2px(this, 30)) / 4;
                        llparams = (LinearLayout.LayoutParams) advgoods_rl.getLayoutParams();
                        // Room for two tile rows plus 5 x 10dp of spacing.
                        llparams.height = h * 2 + dp10 * 5;
                        advgoods_rl.setLayoutParams(llparams);

                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo0 = (JSONObject) ja.get(i);
                            final String no = jo0.getString("no");
                            final String ico = jo0.getString("ico");
                            final String name = jo0.getString("name");
                            final String name2 = jo0.getString("name2");
                            final String url = jo0.getString("url");

                            BaseButton btn = null;
                            if (Integer.parseInt(no, 10) <= sbtns.length) {
                                btn = sbtns[Integer.parseInt(no, 10) - 1];
                            }
                            BaseButton btn2 = new BaseButton(this);
                            BaseButton.Attr ba = btn2.getAttr();
                            ba.width = w;
                            ba.height = h;
                            ba.weight1 = 1;
                            ba.weight2 = 1;
                            if (!"".equals(name) || !"".equals(name2)) {
                                ba.title = name + "<br/>"
                                        + "<font color=#ee0000>" + name2
                                        + "</font>";
                            }
                            if (!ico.contains("data/ad2/main_nav")) {
                                ba.iconame = ico.replace("../", "http://" + Pub.getData().sysInfo.server + "/");
                            }
                            btn2.setAttr(ba);
                            rlparams = new RelativeLayout.LayoutParams(ba.width, ba.height);
                            // Grid position comes from i: column i % 4, row i / 4. For example, i
                            // of 5 gives column 1, row 1: left = w + 12dp and top = h + 30dp,
                            // below the section title.
                            rlparams.setMargins(ba.width * (i % 4) + tools.dip2px(this, 30) * (i % 4 + 1) / 5, h * (i / 4) + dp10 * 3, 0, 0);
                            btn2.setLayoutParams(rlparams);
                            btn2.setImgPadding(0.5f);
                            btn2.tv.setLineSpacing(0, 1.3f);

                            advgoods_rl.addView(btn2);

                            btn2.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    tools.toLink(main.this, url, name);
                                }
                            });
                        }
                    } else {
                        String plist = "";
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo0 = (JSONObject) ja.get(i);
                            final String pid = jo0.getString("pid");
                            // Each pid is followed by a comma, for example "12,34,"; an empty rows
                            // array leaves plist empty and skips the request.
                            plist += pid + ",";
                        }

                        if (!"".equals(plist)) {
                            Pub.getData().httpRequest.o2o_getGoods(plist, 1, 100000000, 20, 0, new HttpRequest.HttpResult() {
                                @Override
                                public void onSuccess(JSONObject root) {
                                    // The result, or null on failure, goes to the handler as code
                                    // 9; homegoodsGot ignores null.
                                    sendmsg2(9, root, 0);
                                }

                                @Override
                                public void onFailed() {
                                    sendmsg2(9, null, 0);
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    app.log("设置商品:" + e.toString());
                    app.log("设置商品错误");
                    app.log(e.toString());
                }

            }

        }

    }

    void homegoodsGot(JSONObject root) {
        if (root != null) {

            // Children 0 and 1 are the section's two title texts; everything after them is removed
            // so a repeated load replaces the goods instead of stacking them.
            while (advgoods_rl.getChildCount() > 2) {
                advgoods_rl.removeViewAt(2);
            }

            int h = app.getInstance().ui.hh * 3;
            // Each tile is (screenWidth - 50dp) * 2 / 9 wide, so about four and a half tiles fit
            // across the screen.
            int w = (app.getInstance().ui.screenWidth - tools.dip2px(this, 50)) * 2 / 9;

            HorizontalScrollView scroll = new HorizontalScrollView(this);
            rlparams = new RelativeLayout.LayoutParams(app.getInstance().ui.screenWidth, h);
            rlparams.topMargin = tools.dip2px(this, 30);
            rlparams.bottomMargin = dp10;
            scroll.setLayoutParams(rlparams);
            scroll.setHorizontalScrollBarEnabled(false);
            advgoods_rl.addView(scroll);

            RelativeLayout rl = new RelativeLayout(this);
            rl.setPadding(0, 0, dp10, 0);
            scroll.addView(rl);

            final String pServer = Pub.getData().sysInfo.o2oimg;// 图片服务器

            try {
                JSONArray data1 = root.getJSONArray("result");
                if (data1.length() > 0) {
                    // Seen ids are kept as a comma-wrapped list such as ",5,9,"; a search for
                    // ",5," skips a repeat of id 5. p counts only the tiles actually placed, so
                    // duplicates leave no gap.
                    String usedid = ",";
                    int p = 0;
                    for (int i = 0; i < data1.length(); i++) {
                        JSONObject v = (JSONObject) data1.get(i);

                        final String goodsid = v.getString("goodsId");
                        if (!usedid.contains("," + goodsid + ",")) {
                            usedid += goodsid + ",";

                            BaseButton btn2 = new BaseButton(this);
                            BaseButton.Attr ba = btn2.getAttr();
                            ba.width = w;
                            ba.height = h;
                            ba.weight1 = 1;
                            ba.weight2 = 1;
                            // The image URL is the o2o image server, plus the path with
                            // backslashes turned into slashes, plus a size suffix.
                            ba.iconame = pServer + v.getString("path").replace("\\", "/") + "_350_350_.png";
                            String title = v.getString("sellName");
                            // Names longer than five characters are cut to five.
                            if (title != null && title.length() > 5) {
                                title = title.substring(0, 5);
                            }
                            ba.title = title + "<br/>"
                                    + "<font color=#ee0000>" + "￥" + v.getString("goodsPrice")
                                    + "</font>";
                            btn2.setAttr(ba);
                            rlparams = new RelativeLayout.LayoutParams(ba.width, ba.height);
                            // Tile p starts after p tile widths plus (p + 1) gaps of 10dp.
                            rlparams.setMargins(ba.width * p + tools.dip2px(this, 10) * (p + 1), 0, 0, 0);
                            btn2.setLayoutParams(rlparams);
                            btn2.setImgPadding(0.5f);
                            // The goods id is kept on the view; the click handler reads it back
                            // from the clicked view.
                            btn2.setTag(R.id.tag_6, goodsid);
                            btn2.tv.setLineSpacing(0, 1.3f);

                            rl.addView(btn2);

                            btn2.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String params = web_o2o.getO2OParams();

                                    params += "&productId=" + v.getTag(R.id.tag_6);

                                    String url = "http://203.0.113.10:8888/o2o_web//html/buy/goodsDetail.html" + params;

                                    Intent it = new Intent(main.this, web_o2o.class);
                                    it.putExtra("url", url);
                                    startActivity(it);
                                    app.pageAnim(main.this);

                                }
                            });
                            p++;
                        }
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private TextView tv_msgnum;

    void HomeLoad(RelativeLayout pview) {
        // Clears the page, so a reload rebuilds every section; the banner object survives and is
        // added again.
        pview.removeAllViews();

        int margintop = 0;
        // 轮播模块：

        if (myadv == null) {
            // The banner is created once per activity and reused on reloads, so its server fetch
            // runs only once.
            myadv = new MyAdv(this);

            // Shows the cached file names at once, before the server answers.
            myadv.setAdv(Pub.getData().sysInfo.advnames);
            myadv.getAdvFromServer(new HttpRequest.HttpResult() {
                @Override
                public void onSuccess(JSONObject root) {
                    try {
                        String names = root.getString("filenames");

                        // New names are kept in memory and persisted through setSysInfo2 for the
                        // next start.
                        Pub.getData().sysInfo.advnames = names;
                        Pub.getData().setSysInfo2("advnames", names);

                        // ad2
                        JSONArray ja = root.getJSONArray("ad2");
                        // Six entries are expected, in order ad2 to ad7; with fewer, all cached ad
                        // settings stay as they were.
                        if (ja.length() >= 6) {
                            sysinfo.ad2json = ja.get(0).toString();
                            sysinfo.ad3json = ja.get(1).toString();
                            sysinfo.ad4json = ja.get(2).toString();
                            sysinfo.ad5json = ja.get(3).toString();
                            sysinfo.ad6json = ja.get(4).toString();
                            sysinfo.ad7json = ja.get(5).toString();

                            Pub.getData().setSysInfo2("ad2json", sysinfo.ad2json);
                            Pub.getData().setSysInfo2("ad3json", sysinfo.ad3json);
                            Pub.getData().setSysInfo2("ad4json", sysinfo.ad4json);
                            Pub.getData().setSysInfo2("ad5json", sysinfo.ad5json);
                            Pub.getData().setSysInfo2("ad6json", sysinfo.ad6json);
                            Pub.getData().setSysInfo2("ad7json", sysinfo.ad7json);
                        }

                        // Banner and button updates go to the handler as code 2, which changes the
                        // views.
                        sendmsg2(2, names, 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailed() {
                }
            });
        }
        pview.addView(myadv);
        // margintop tracks the next free y position in pview, because each section is placed by
        // its top margin.
        margintop += myadv.height;

        // 先四个大按钮
        for (int i = 0; i < 2; i++) {
            BottomMenu qbtnpl = new BottomMenu(this);

            if (i == 1) {
                // Only the second row is kept in the field; inside the loop the local name hides
                // the field.
                this.qbtnpl = qbtnpl;
            }
            BottomMenu.Attr ba = qbtnpl.getAttr();
            // Each row is hh*3/2 high, with the full width split into four equal columns.
            ba.height = app.getInstance().ui.hh * 3 / 2;
            ba.width = app.getInstance().ui.screenWidth;
            ba.num = 4;
            ba.paddingweight = 0.7f;
            ba.weight1 = 3f;
            ba.widths = new int[]{
                    ba.width / 4, ba.width / 4, ba.width / 4, ba.width / 4
            };
            ba.textcolor = app.getInstance().ui.textcolor_deep;
            if (i == 0) {
                ba.iconames = new String[]{
                        "homemenu01", "homemenu02", "homemenu03", "homemenu04"
                };
                ba.titles = tools.International(new String[]{
                        "报修", "报警", "消息", "缴费"
                });
                ba.weight1 = 3f;
            } else {
                ba.iconames = new String[]{
                        "homemenu05", "homemenu06", "homemenu07", "homemenu08"
                };
                ba.titles = tools.International(new String[]{
                        "购物", "花易借", "签到", "更多"
                });
                // The simple UI swaps the second row to exit, help and refresh entries, whose
                // numbers 5 to 7 reach the simple branches of mainbtnClick.
                if (tools.isUISimple()) {
                    ba.iconames = new String[]{
                            "homemenu05_2", "homemenu06_2", "homemenu07_2", "homemenu08"
                    };
                    ba.titles = tools.International(new String[]{
                            "退出", "说明", "刷新", "更多"
                    });
                }
                ba.weight1 = 3f;

            }
            rlparams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ba.height);
            rlparams.setMargins(0, margintop, 0, 0);
            qbtnpl.setLayoutParams(rlparams);
            qbtnpl.setAttr(ba);

            BaseButton[] ops = qbtnpl.btns;// 取得底部按钮对象
            for (int j = 0; j < ops.length; j++) {
                if (ops[j] != null) {

                    // Tag = 4 * row + column, and the click adds 1, so row 0 yields stypes 1 to 4
                    // and row 1 yields 5 to 8; for example, row 1, column 2 gives 7.
                    ops[j].setTag(R.id.tag_1, ba.num * i + j);// 每个按钮的属性
                    ops[j].setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int btnidx = Integer.parseInt(v.getTag(R.id.tag_1).toString(), 10);
                            mainbtnClick(main.this, btnidx + 1);

                        }
                    });
                }
            }

            // 添加到view
            pview.addView(qbtnpl);

            margintop += ba.height;

            if (i == 0) {
                // The payment flag is the string "true"; it marks the fourth button of the first
                // row.
                if ("true".equals(Pub.getData().sysInfo.payment)) {
                    // 有缴费提示图标
                    qbtnpl.setMsg(3);
                }
            }
        }

        // 左右大按钮
        {
            RelativeLayout rlLayout = new RelativeLayout(this);
            // A 10dp white strip; its top margin is set after setLayoutParams, on the same params
            // object.
            rlparams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, tools.dip2px(this, 10));

            rlLayout.setLayoutParams(rlparams);
            rlparams.setMargins(0, margintop, 0, 0);
            rlLayout.setBackgroundColor(0xffffffff);
            pview.addView(rlLayout);

            // margintop skips the strip and then a further 10dp gap.
            margintop += tools.dip2px(this, 10);

            // 间隔
            margintop += tools.dip2px(this, 10);
            for (int i = 0; i < 2; i++) {
                BaseButton btn = new BaseButton(this);
                BaseButton.Attr ba = btn.getAttr();
                ba.orientation = BaseButton.HORIZONTAL;
                // Each tile is half the screen wide and a third of it high; for example, 1080 px
                // gives 540 x 360 tiles.
                ba.width = app.getInstance().ui.screenWidth / 2;
                ba.height = app.getInstance().ui.screenWidth / 3;
                // 板块属性

                if (i == 0) {
                    ba.iconame = "wyfw";
                    ba.title = tools.International("<big>物业服务</big><br/><font color=#aaaaaa>报修 缴费 租售</font>");
                } else {
                    ba.iconame = "ggfw";
                    ba.title = tools.International("<big>公共服务</big><br/><font color=#aaaaaa>办事 设施 交通</font>");
                }

                ba.weight1 = 0.9f;
                ba.weight2 = 1f;

                btn.setAttr(ba);
                btn.tv.setTextSize(app.getUI().textsize - 1);
                btn.tv.setLineSpacing(0, 1.3f);

                if (i == 0) {
                    rlparams = new android.widget.RelativeLayout.LayoutParams(app.getInstance().ui.screenWidth / 2, app.getInstance().ui.screenWidth / 3);
                    rlparams.setMargins(0, margintop, 0, 0);
                } else {
                    rlparams = new android.widget.RelativeLayout.LayoutParams(app.getInstance().ui.screenWidth / 2, app.getInstance().ui.screenWidth / 3);
                    // The right tile starts 1dp past the middle, leaving a thin divider.
                    rlparams.setMargins(app.getInstance().ui.screenWidth / 2 + tools.dip2px(this, 1), margintop, 0, 0);
                }
                btn.setLayoutParams(rlparams);
                btn.setImgPadding(0.5f);

                btn.setTag(R.id.tag_1, i + "");

                btn.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int stype = Integer.parseInt(v.getTag(R.id.tag_1).toString(), 10);

                        // Tags 0 and 1 map to stypes 9 and 10.
                        mainbtnClick(main.this, stype + 9);
                    }
                });
                pview.addView(btn);
            }
            margintop += app.getInstance().ui.screenWidth / 3;
        }

        if (!tools.isUISimple()) {
            // 广告管理
            h5s = new LinearLayout(this);
            h5s.setOrientation(LinearLayout.VERTICAL);

            rlparams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            rlparams.setMargins(0, margintop, 0, 0);

            h5s.setLayoutParams(rlparams);
            pview.addView(h5s);

            // Two rows of four, filled by the first two passes of the loop below.
            sbtns = new BaseButton[4 * 2];

            for (int i = 0; i < 3; i++) {
                margintop += tools.dip2px(this, 10);
                // Tile height is hh*2.8; the shop row and landscape use hh*3.
                int h = (int) (app.getInstance().ui.hh * 2.8f);
                if (i == 2 || tools.isLANDSCAPE(this)) {
                    h = (int) (app.getInstance().ui.hh * 3.0f);
                }
                // Rows with a title add 30dp for it. The hidden row 1 has none, so its tiles start
                // at the top, since h_addtitle - h_addtitle2 = 0.
                int h_addtitle = h + tools.dip2px(this, 30);
                int h_addtitle2 = h;

                if (i == 1) {
                    h_addtitle = h;
                }
                int w = (app.getInstance().ui.screenWidth - tools.dip2px(this, 30)) / 4;

                RelativeLayout rlLayout = new RelativeLayout(this);
                llparams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, h_addtitle);
                if (i != 1) {
                    llparams.setMargins(0, tools.dip2px(this, 10), 0, 0);
                }
                rlLayout.setLayoutParams(llparams);
                rlLayout.setBackgroundColor(0xffffffff);
                h5s.addView(rlLayout);
                // Row 1 starts hidden; setAdvBtns shows it when ad3json uses a number above 4.
                if (i == 1) {
                    rlLayout.setVisibility(View.GONE);
                }

                margintop += h_addtitle;

                if (i < 2) {

                    if (i == 0) {
                        TextView tv = new TextView(this);
                        tv.setText(tools.International("生活服务"));
                        tv.setPadding(tools.dip2px(this, 10), 0, 0, 0);
                        tv.setTextColor(app.getInstance().ui.textcolor_deep);
                        rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tools.dip2px(this, 30));
                        tv.setLayoutParams(rlparams);
                        tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        rlLayout.addView(tv);

                        TextView tv1 = new TextView(this);
                        tv1.setText(tools.International("方便您的生活"));
                        tv1.setPadding(0, 0, tools.dip2px(this, 10), 0);
                        tv1.setTextColor(app.getInstance().ui.textcolor_light);
                        rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tools.dip2px(this, 30));
                        rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        tv1.setLayoutParams(rlparams);
                        tv1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        rlLayout.addView(tv1);
                    }

                    String[] names = tools.International(new String[]{
                            "智能硬件", "生活服务", "社区金融", "租售"
                    });
                    String[] names2 = tools.International(new String[]{
                            "198元起", "78元起", "年利率20%", "优质服务"
                    });
                    String[] urls = new String[]{
                            "维修家政", "生活服务", "金融", "租售"
                    };

                    for (int j = 0; j < 4; j++) {
                        BaseButton btn = new BaseButton(this);
                        // Both rows fill sbtns, with row 1 at indexes 4 to 7.
                        sbtns[i * 4 + j] = btn;
                        BaseButton.Attr ba = btn.getAttr();
                        ba.orientation = 3;
                        ba.width = w;
                        ba.height = h;
                        ba.weight1 = 1.2f;
                        ba.weight2 = 1f;
                        ba.paddingweight = 2;
                        ba.iconame = "main_nav0" + (j + 1);
                        ba.bgname = "btn_style106";
                        ba.title = tools.International("<big>" + names[j] + "</big><br/>"
                                + "<font color=#ee0000>" + names2[j] + "</font>");
                        ba.textsize = app.getUI().textsize_small;

                        btn.setAttr(ba);

                        rlparams = new RelativeLayout.LayoutParams(ba.width, ba.height);

                        // Left = j tile widths plus (j + 1) 6dp gaps; top is 30dp below the title
                        // in row 0 and 0 in row 1.
                        rlparams.setMargins(ba.width * j + (j + 1) * tools.dip2px(this, 30) / 5,
                                h_addtitle - h_addtitle2, 0, 0);

                        btn.setLayoutParams(rlparams);

                        btn.img.setPadding(dp10, 0, dp10, 0);
                        btn.tv.setLineSpacing(0, 1.3f);
                        if (!tools.isLANDSCAPE(this)) {
                            btn.img.setScaleType(ScaleType.FIT_END);
                        }

                        btn.setPadding(0, dp1 * 5, 0, dp10);
                        rlLayout.addView(btn);

                        // Only the column is tagged, so tiles in either row call stype 11 + j (11
                        // to 14) unless ad3json replaces their click.
                        btn.setTag(R.id.tag_6, j + "");
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int j = Integer.parseInt(v.getTag(R.id.tag_6).toString(), 10);
                                mainbtnClick(main.this, 11 + j);
                            }
                        });
                    }
                } else {

                    TextView tv = new TextView(this);
                    tv.setText(tools.International("在线商城"));
                    tv.setPadding(tools.dip2px(this, 10), 0, 0, 0);
                    tv.setTextColor(app.getInstance().ui.textcolor_deep);
                    rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tools.dip2px(this, 30));
                    tv.setLayoutParams(rlparams);
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    rlLayout.addView(tv);

                    TextView tv1 = new TextView(this);
                    tv1.setText(tools.International("Let's 购"));
                    tv1.setPadding(0, 0, tools.dip2px(this, 10), 0);
                    tv1.setTextColor(app.getInstance().ui.textcolor_light);
                    rlparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tools.dip2px(this, 30));
                    rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    tv1.setLayoutParams(rlparams);
                    tv1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    rlLayout.addView(tv1);

                    // The shop section keeps its two titles as children 0 and 1; homegoodsGot and
                    // plan B of setAdvBtns add goods after them.
                    advgoods_rl = rlLayout;
                }

            }

            // Runs last, once qbtnpl, sbtns, h5s and advgoods_rl all exist, and applies the cached
            // ad settings before the server fetch returns.
            setAdvBtns();
        }

    }

    void FindLoad(RelativeLayout pview) {

        pview.removeAllViews();

        // Body height = screen height minus the content top and the bottom menu; for example, 1920
        // - 200 - 150 = 1570 px. Landscape subtracts only the top, since the menu sits at the
        // side.
        int margintop = bodytop;// 内容顶部位置
        int h = app.getInstance().ui.screenHeight - margintop - bottommenu.getAttr().height;
        if (tools.isLANDSCAPE(this)) {
            h = app.getInstance().ui.screenHeight - margintop;
        }

        // A new view replaces find on each load, so message 1 goes to the newest one.
        find = new ViewFind(this, h);
        rlparams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, h);
        rlparams.setMargins(0, margintop, 0, 0);

        find.setLayoutParams(rlparams); // 加载布局参数（高、宽
        pview.addView(find);// 一级列表显示视图内容

    }

    void MyLoad(RelativeLayout pview) {
        pview.removeAllViews();

        int margintop = bodytop;// 内容顶部位置
        // Same height rule as FindLoad, with the result held in my.
        int h = app.getInstance().ui.screenHeight - margintop - bottommenu.getAttr().height;
        if (tools.isLANDSCAPE(this)) {
            h = app.getInstance().ui.screenHeight - margintop;
        }

        my = new ViewMy(this, h);
        rlparams = new android.widget.RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, h);
        rlparams.setMargins(0, margintop, 0, 0);

        my.setLayoutParams(rlparams); // 加载布局参数（高、宽
        pview.addView(my);// 一级列表显示视图内容

    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The left header button opens the records screen; the right one opens settings.
            case R.id.headleft:
                Intent it = new Intent(this, record_.class);
                startActivity(it);
                overridePendingTransition(R.anim.slide_in_left, R.anim.none);
                break;
            case R.id.headright:
                toPage(this, setting.class);
                break;
            case R.id.headmid:
                // The middle (title) button leads to the next missing step. It opens login when
                // username is null or empty, area selection when no area is set, and personal info
                // when name or phone is empty; otherwise it opens area selection to change the
                // area. Results return in onActivityResult.
                if (Pub.getData().sysInfo.username == null || "".equals(Pub.getData().sysInfo.username)) {
                    toPageForResult(this, login.class, LOGIN);
                } else {
                    if (Pub.getData().sysInfo.areaid <= 0) {
                        toPageForResult(this, locationToArea.class, SEL_AREA);
                    } else if ("".equals(Pub.getData().sysInfo.name) || "".equals(Pub.getData().sysInfo.phone)) {
                        toPageForResult(this, userinfo.class, CHANGEUSERINFO);
                    } else {
                        toPageForResult(this, locationToArea.class, SEL_AREA);
                    }
                }
                break;
        }
    }

    static public void sendmsg2(int msgid, Object ob, int delay) {
        // Dropped silently when no main activity exists yet.
        if (instance != null) {
            instance.sendmsg(msgid, ob, delay);
        }
    }

    static public void sendmsg2(int msgid, Object ob, String opname, int delay) {
        if (instance != null) {
            instance.sendmsg(msgid, ob, delay);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long curTme = System.currentTimeMillis();

            // Two presses within 2000 ms exit. Presses at 0 and 1500 ms exit; with presses at 0
            // and 2500 ms, the second only shows the prompt again and restarts the window.
            if ((curTme - lastTimeClickBack) > 2000) {
                app.alert(tools.International("再点一次退出"));
                lastTimeClickBack = curTme;
            } else {
                ExitApp(this);
            }
            // Back is always consumed here; every other key goes to the base class.
            b = true;
        } else {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }

    static void ExitApp(Context ctx) {
        // keepService "1" closes only this activity and leaves the service running. Otherwise the
        // service is told to stop (cmd -1), and the app is stopped 800 ms later through message
        // -1.
        if ("1".equals(Pub.getData().sysInfo.keepService)) {
            ((Activity) ctx).finish();
        } else {
            try {
                Intent intent2 = new Intent("belnerel.service.myService");
                intent2.putExtra("cmd", -1);
                ((Activity) ctx).sendBroadcast(intent2);

                // Posted with an 800 ms delay, so the finish() below runs before stopApp on the
                // handler.
                sendmsg2(-1, "", 800);

                ((Activity) ctx).finish();
            } catch (Exception ex) {

            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful login or area choice restarts the activity, so every page is rebuilt from
        // the new data.
        if (resultCode == RESULT_OK) {
            if (requestCode == LOGIN) {// 登录后返回重启程序:更新用户数据
                restart();
            } else if (requestCode == SEL_AREA) {// 选点返回
                restart();
            }
        }
        // Checked whatever the result code, so the home title is recomputed even when the info
        // screen returns without RESULT_OK.
        if (requestCode == CHANGEUSERINFO) {
            headattrs[0].title = mainTitleStr();
            setBaseTitle(headattrs[0].title);
        }
    }

    /**
     * ctx must be a BaseActivity, since most cases cast to it; case 7 in the simple UI also needs
     * it to be this main class. Numbering: 1 to 8 are the home quick buttons, 9 and 10 the two
     * large buttons, 11 to 14 the service tiles, and 100 and 101 further entries; any other value
     * does nothing.
     */
    public static void mainbtnClick(final Context ctx, final int stype) {
        // 同一主页上，随意点击处理，每个入口的button的属性，加入其他界面跳转，统一处理（广告管理，其他界面）
        switch (stype) {
            case 1:
                ((BaseActivity) ctx).toPage(ctx, repair.class);
                break;
            case 2:
                ((BaseActivity) ctx).toPage(ctx, alarmGate.class);
                break;
            case 3:
                ((BaseActivity) ctx).toPage(ctx, record_.class);
                ((BaseActivity) ctx).overridePendingTransition(R.anim.slide_in_left, R.anim.none);

                break;
            case 4:
                // Bill page on the configured server, with area, room and user appended as query
                // parameters.
                String url = "http://" + Pub.getData().sysInfo.server + "/wap/more.aspx?p=0&i=4&areaid="
                        + Pub.getData().sysInfo.areaid + "&roomid=" + Pub.getData().sysInfo.roomid
                        + "&username=" + Pub.getData().sysInfo.username;

                ((BaseActivity) ctx).toWeb(ctx, "账单", url);

                break;
            case 5:
                // The simple UI turns this entry into exit.
                if (tools.isUISimple()) {// 简版：退出
                    ExitApp(ctx);
                } else {
                    String params = web_o2o.getO2OParams();

                    url = "http://203.0.113.10:8888/o2o_web//html/local/local.html" + params;

                    Intent it = new Intent(ctx, web_o2o.class);
                    it.putExtra("url", url);

                    ((Activity) ctx).startActivity(it);
                    app.pageAnim((Activity) ctx);
                }
                break;
            case 6:

                // The simple UI opens the help page. Otherwise the target needs a valid phone;
                // without one, the user is asked to complete personal info, and a which value of 1
                // opens the form.
                if (tools.isUISimple()) {
                    Intent it = new Intent(ctx, web0.class);
                    it.putExtra("url", "http://" + Pub.getData().sysInfo.server + "/wap/more.aspx?p=" + -1 + "&i=" + -2);
                    it.putExtra("title", "操作说明");
                    ((Activity) ctx).startActivity(it);
                    app.pageAnim((Activity) ctx);
                } else if (tools.isValid("phone", Pub.getData().sysInfo.phone)) {
                    ((BaseActivity) ctx).toPage(ctx, web1.class);
                } else {
                    menu.MsgBox(ctx, tools.International("提示"), tools.International("请完善您的个人信息"), new menu.DialogCloseing() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 1) {
                                ((BaseActivity) ctx).toPage(ctx, userinfo.class);
                            }
                        }
                    });
                }
                break;
            case 7:
                if (tools.isUISimple()) {
                    // Spins the icon of child 2 in the second quick-button row and keeps the
                    // animation, so message 11 can stop it.
                    BaseButton btn = (BaseButton) ((main) ctx).qbtnpl.getChildAt(2);
                    ((main) ctx).refanim = MyAnimation.rotate(btn.img);
                    app.getInstance().ref();
                } else {
                    ((BaseActivity) ctx).toPage(ctx, zhimaB.class);
                }
                break;
            case 8:
                url = "http://" + Pub.getData().sysInfo.server + "/wap/more.aspx?p=-1&i=-1";
                final Intent it = new Intent(ctx, web0.class);
                it.putExtra("url", url);
                it.putExtra("title", "更多");
                ((BaseActivity) ctx).startActivity(it);
                app.pageAnim((Activity) ctx);
                break;
            case 9:
            case 10:
                // The simple UI sends 10 to the alarm screen; otherwise 9 and 10 open the more
                // screen with stype 0 or 1.
                if (tools.isUISimple() && stype == 10) {
                    ((BaseActivity) ctx).toPage(ctx, alarmGate.class);
                } else {

                    final Intent it2 = new Intent(ctx, more.class);
                    it2.putExtra("stype", stype - 9);
                    ((BaseActivity) ctx).startActivity(it2);

                    app.pageAnim((Activity) ctx);
                }
                break;
            case 11:
                // 智能硬件：
                String params = web_o2o.getO2OParams();

                url = "http://203.0.113.10:8888/o2o_web/html/local/oneClass.html" + params
                        + "&cname=智能硬件";
                Intent it3 = new Intent(ctx, web_o2o.class);
                it3.putExtra("url", url);
                ((Activity) ctx).startActivity(it3);
                app.pageAnim((Activity) ctx);
                break;
            case 12:
            case 13:
            case 14:

                String[] types = {
                        "维修家政", "生活服务", "金融", "租售"
                };

                final Intent it1 = new Intent(ctx, shopnav.class);
                // stype - 11 maps 12, 13 and 14 to types 1 to 3; type 0 is not reached here,
                // because 11 is handled by its own case.
                it1.putExtra("type", types[stype - 11]);
                ctx.startActivity(it1);

                app.pageAnim((Activity) ctx);
                break;
            // The raffle and lock entries open server pages with fixed parameters through toWeb.
            case 100:
                //抽奖
                ((BaseActivity) ctx).toWeb(ctx, "抽奖", "http://" + Pub.getData().sysInfo.server + "/wap/more.aspx?p=2&i=raffle.aspx");
                break;
            case 101:
                //锁车
                ((BaseActivity) ctx).toWeb(ctx, "锁车", "http://" + Pub.getData().sysInfo.server + "/wap/more.aspx?p=2&i=lockcar");
                break;
        }
    }

}

/*
 * Builds a strip of tab buttons, horizontal by default or vertical after setLandscapeStyle, from
 * the settings held in an inner Attr object. Callers take the Attr from getAttr, change it, and
 * pass it to setAttr, which creates one BaseButton per slot and adds it to this layout. A slot
 * with a null title becomes a plain spacer instead, and its btns entry stays null.
 * setLandscapeStyle has to run before setAttr, since setAttr reads isVERTICAL while it builds the
 * children.
 */
package wc.myView;

import android.content.Context;
import android.widget.LinearLayout;

import belnerel.wc.newhome.app;
import belnerel.wc.newhome.tools;
import belnerel.wc.wjy.R;

public class BottomMenu extends LinearLayout {
    public BaseButton[] btns;
    /**
     * Set only by setLandscapeStyle; when true, setAttr swaps each slot's width and height so the
     * slots stack down the side.
     */
    boolean isVERTICAL = false;


    private Attr attr = new Attr();
    private Context context;

    public BottomMenu(Context context) {
        super(context);
        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);

        this.setBackgroundResource(R.drawable.border_top);

        // The simple UI keeps five slots with a null third title, so that slot still becomes a
        // spacer.
        if (tools.isUISimple()) {
            attr.titles = tools.International(new String[]{"主页", "消息", null, "对讲", "我的"});
        }
    }

    /**
     * Holds every size, name and colour that setAttr reads; each array needs at least num entries,
     * because setAttr indexes them from 0 to num - 1.
     */
    public class Attr {
        public int bordertype = 1;
        public int height = app.getInstance().ui.hh;          //高
        public int width = app.getInstance().ui.screenWidth;//屏幕宽度
        public int[] widths;
        public String[] iconames;
        public String[] titles;
        public int[] icocolors;
        public int num = 5;                    //菜单个数
        public float weight1 = 1.6f;
        public float weight2 = 1.0f;
        public float paddingweight = 1.0f;
        public int textsize = app.getInstance().ui.textsize_small;
        public int textcolor = app.getInstance().ui.textcolor;
        public int textcolor_on = app.getInstance().ui.backcolor;

        public Attr() {
            iconames = new String[]{"hometab01", "hometab02", null, "hometab04", "hometab05"};
            icocolors = new int[5];
            titles = tools.International(new String[]{"主页", "发现", null, "邻里", "我的"});
            // Each slot gets an equal share of the bar length, e.g. a width of 1080 with num 5
            // gives 216 per slot.
            widths = new int[]{width / num, width / num, width / num, width / num, width / num};
        }
    }

    public Attr getAttr() {
        return attr;
    }

    public void setLandscapeStyle(int tag) {
        this.setOrientation(LinearLayout.VERTICAL);
        isVERTICAL = true;
        // In vertical mode the bar runs along the screen height, so the slot lengths below are
        // shares of it.
        attr.width = app.getInstance().ui.screenHeight;
        attr.paddingweight = 2.0f;
        // Tag 0 keeps the spacer in slot 2, tag 1 switches to three buttons (a length of 1920
        // gives 640 each), and any other tag fills all five slots with titles so no spacer is
        // made.
        if (tag == 0) {
            attr.widths = new int[]{attr.width / attr.num, attr.width / attr.num, attr.width / attr.num, attr.width / attr.num, attr.width / attr.num};
            attr.iconames = new String[]{"hometab01_v", "hometab02_v", null, "hometab04_v", "hometab05_v"};
        } else if (tag == 1) {
            attr.paddingweight = 2.3f;
            attr.num = 3;
            attr.iconames = new String[]{"vcall_v", "vrecord_v", "vcontacts_v"};
            attr.icocolors = new int[3];
            attr.textcolor_on = 0xFF1AB8EC;
            attr.titles = tools.International(new String[]{"对讲", "记录", "联系人"});
            attr.widths = new int[]{attr.width / attr.num, attr.width / attr.num, attr.width / attr.num};
        } else {
            attr.widths = new int[]{attr.width / attr.num, attr.width / attr.num, attr.width / attr.num, attr.width / attr.num, attr.width / attr.num};
            attr.iconames = new String[]{"hometab01_v", "msg", "opendoor", "setting", "hometab05_v"};
            attr.titles = tools.International(new String[]{"主页", "消息", "开门", "设置", "我的"});
        }
    }

    /**
     * Each call adds new children after those already present and replaces btns; a num of 0 or
     * less adds nothing and leaves btns as it was.
     */
    public void setAttr(Attr attr) {
        this.attr = attr;


        if (attr.num > 0) {
            btns = new BaseButton[attr.num];
            for (int i = 0; i < attr.num; i++) {
                if (attr.titles[i] == null && attr.titles[i] == null) {
                    LinearLayout ll = new LinearLayout(context);
                    if (isVERTICAL) {
                        // Vertical slots take the bar thickness as their width and the slot share
                        // as their height.
                        LayoutParams llparams = new LayoutParams(attr.height,
                                attr.widths[i]);
                        ll.setLayoutParams(llparams);
                        ll.setBackgroundColor(getResources().getColor(R.color.backcolor_l));
                    } else {
                        LayoutParams llparams = new LayoutParams(attr.widths[i], attr.height);
                        ll.setLayoutParams(llparams);
                    }
                    this.addView(ll);
                } else {
                    btns[i] = new BaseButton(context);
                    BaseButton.Attr btnattr = btns[i].getAttr();
                    if (isVERTICAL) {
                        btnattr.width = attr.height;
                        btnattr.height = attr.widths[i];
                        btnattr.bgname = "btn_style107";
                        btnattr.textcolor = 0xFFFFFFFF;
                        btnattr.textcolor_on = attr.textcolor_on;
                    } else {
                        btnattr.width = attr.widths[i];
                        btnattr.height = attr.height;
                        btnattr.textcolor = attr.textcolor;
                        btnattr.textcolor_on = attr.textcolor_on;
                    }

                    // Icon colours come from icocolors, which holds zeros unless a caller fills
                    // it.
                    btnattr.iconame = attr.iconames[i];
                    btnattr.icocolor = attr.icocolors[i];
                    btnattr.title = attr.titles[i];
                    btnattr.weight1 = attr.weight1;
                    btnattr.weight2 = attr.weight2;
                    btnattr.paddingweight = attr.paddingweight;
                    btnattr.textsize = attr.textsize;

                    btns[i].setAttr(btnattr);

                    this.addView(btns[i]);
                }

            }
        }

    }

    /**
     * index must name a button slot, since a spacer slot's entry in btns is null.
     */
    public void setMsg(int index) {
        btns[index].setMsg();
    }

}

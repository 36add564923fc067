/*
 * Turns a stored setting name and its value into display text, mostly localized on/off
 * descriptions.
 */
package belnerel.wc.newhome;

public class txtConvert {

    public static txtConvert instance = null;

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static txtConvert getInstance() {

        if (instance == null) {
            instance = new txtConvert();
        }
        return instance;
    }

    /**
     * Picks a branch by pname, and unknown names return null. Both arguments must be non-null,
     * since equals is called on them. For most settings only "1" means on, and any other value
     * gets the off text.
     */
    public String systemtxtConvert(String pname, String pvalue) {
        // The wifi text also reads sysInfo.keepService: when enabled, keepService "1" gives the
        // short enabled text, otherwise a hint to turn on background running. Speaker and mic
        // append the raw value to a localized prefix, and HF shares the sound switches' on/off
        // text.
        return pname.equals("langue") ? /* 语言 */(pvalue.equals("1") ? /* 当前选择的语言 */"中文" : /* 当前语言为英文 */"English")
                : pname.equals("keepService") ? /* 后台服务 */(pvalue.equals("1") ? /* 当前选择的是开启后台服务 */tools.International("后台运行") : /* 当前选择的是关闭后台服务 */tools.International("彻底退出"))
                : pname.equals("speaker") ? /* 外放喇叭声量 */(tools.International("当前值：") + pvalue)
                : pname.equals("mic") ? /* 对讲广播声量 */(tools.International("当前值：") + pvalue)
                : pname.equals("openfirst") ? /* 优先WIFI开门 */(pvalue.equals("1") ? /* 开启 */tools.International("点击开门按钮时，如果在门口机（支持WIFI开门）附近，先尝试WIFI开门，失败后远程开门")
                : /* 关闭 */tools.International("点击开门按钮时，直接远程开门"))
                : pname.equals("wifi") ? /* 支持WIFI开门 */(pvalue.equals("1") ? /* 已开启 */("1".equals(Pub.getData().sysInfo.keepService) ? /* 后台运行 */tools.International("已开启")
                : tools.International("已开启，建议开启后台运行，如程序未运行，则无法开门"))
                : /* 已禁用 */tools.International("已禁用"))
                : pname.equals("wifimode") ? /* WIFI连接模式 */(pvalue.equals("1") ? /* 主动模式 */tools.International("主动模式（请设置开门时段，否则会耗电），如检测到在门口机（支持WIFI开门）附近，主动连接门口机，开门距离小于设定时开门")
                : /* 被动模式 */tools.International("被动模式（省电，成功率低），如手机连接上门口机WIFI，开门距离小于设定时开门"))
                : pname.equals("wifishining") ? /* 闪屏提示 */(pvalue.equals("1") ? /* 灵敏度高 */tools.International("灵敏度高，当手机连上门口机wifi时，屏幕会闪烁")
                : /* 灵敏度一般 */tools.International("灵敏度一般"))
                : pname.equals("sound_ring") || pname.equals("sound_notice") || pname.equals("sound_key") || pname.equals("HF") ? /* 响铃声音，通知声音，按键声音，只显示开关状态 */(pvalue.equals("1") ? tools.International("已开启")
                : tools.International("已关闭"))
                : pname.equals("talk_mode") ? /* 对讲模式 */(pvalue.equals("1") ? /* 全双工 */tools.International("全双工")
                : /* 半双工 */tools.International("半双工"))
                : pname.equals("video") ? /* 3G网通话视频通道设置 */(pvalue.equals("1") ?/* 开启 */tools.International("3G下通话开启视频")
                : /* 关闭 */tools.International("3G下通话关闭视频"))
                : pname.equals("dndst") ? /* 免扰 */(pvalue.equals("1") ? /* 开启 */tools.International("已开启免扰，不接受呼叫")
                : /* 关闭 */tools.International("已关闭免扰，接受呼叫"))
                : null;
    }

}

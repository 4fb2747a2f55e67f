/*
 * Shows dialogs that the user can turn off for good, one for each Tip constant, and stores that
 * choice in the private SharedPreferences file "tipOnce" under the constant's name. The app calls
 * init once with a Context, then calls showOnceTip through getInstance. showOnceTip reads the
 * stored flag through shouldNotTipBeShown, and setNotShown writes it when the positive button is
 * pressed with the checkbox ticked.
 */
package com.bradetia.mikumikuar.activity.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bradetia.mikumikuar.R;

public class TipOnce {
    private Context context;
    private static volatile TipOnce instance;
    /**
     * Replaces any earlier instance; getInstance returns null until this has run.
     */
    public static void init(Context context){
        instance=new TipOnce(context);
    }
    public static TipOnce getInstance(){
        return instance;
    }
    private TipOnce(Context context){
        this.context=context;
    }
    /**
     * Returns false and shows nothing when the tip was suppressed before; otherwise returns true
     * as soon as the dialog is shown, before the user answers. defaultSetting is the starting
     * state of the "don't show again" checkbox.
     */
    public boolean showOnceTip(Activity activity, Tip tip,boolean defaultSetting){
        if(shouldNotTipBeShown(tip)){
            return false;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(activity);

        View oneTimeTipView= activity.getLayoutInflater().inflate(R.layout.tip_once_view,null);
        final CheckBox checkBox=(CheckBox)oneTimeTipView.findViewById(R.id.chkDontShowAgain);
        TextView content=(TextView)oneTimeTipView.findViewById(R.id.content);
        content.setText(tip.getContent());
        checkBox.setChecked(defaultSetting);
        builder.setView(oneTimeTipView);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this path stores the flag; closing the dialog another way, or pressing with
                // the box unticked, lets the tip appear next time.
                if(checkBox.isChecked()){
                    setNotShown(tip,true);
                }
            }
        });

        builder.create().show();
        return true;
    }
    private boolean shouldNotTipBeShown(Tip tip){
        SharedPreferences sp=context.getSharedPreferences("tipOnce",Context.MODE_PRIVATE);
        // A tip that was never written reads as false, so each tip keeps showing until it is
        // suppressed.
        return sp.getBoolean(tip.name(),false);
    }
    private void setNotShown(Tip tip,boolean notShown){
        SharedPreferences sp=context.getSharedPreferences("tipOnce",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=sp.edit();
        // Keys are enum constant names, so renaming a constant brings its tip back; apply writes
        // to disk asynchronously.
        edit.putBoolean(tip.name(),notShown);
        edit.apply();
    }
    /**
     * Each constant carries the message text placed into the dialog's content view.
     */
    public enum Tip{
        TOO_MANY_MODEL("模型选得太多啦，这样载入会很慢，而且如果内存不足，程序会崩溃哦。" +
                "建议一次选择模型不要超过5个。不过，如果你的手机内存很大，或者你一定要选很多，" +
                " 只要在这个对话框里选中“不再提示”，下次就不拦着你了哦。"),
        ABOUT_MULTI_MODEL_DISPLAY("多人同屏现在还不太完美，配置不是很高的机型可能会有卡顿，" +
                "建议这种模式下使用原本就比较流畅的模型。敬请期待后续版本的性能优化。"),
        ADRENO_MULTI_SAMPLE("您的设备使用了Adreno系列的GPU，" +
                "很抱歉应用暂时无法支持这类GPU的抗锯齿哦，所以选中也是无效的。"),
        WHERE_IS_PHOTO("照片存到哪儿了？\n" +
                "手机默认存储器下MikuMikuAR文件夹，" +
                "里面有个文件夹叫photos，照片会存到那里。" +
                "如果你手机的图片浏览器里看不到照片，" +
                "可以换个图片浏览器试试。"),
        OPTION_SCROLL("上下滑动可以找到更多设置"),
        CHANGE_STORAGE("多次按返回键退出应用，重新进入后这个选项会生效。"
                + "注意，切换了存储器后，原来存储器下的资源不会自动"
                + "移动到新设置的存储器中。如果需要，请您手动移动"
                + "资源文件。");
        private String content;
        Tip(String content){
            this.content=content;
        }
        public String getContent(){
            return content;
        }
    }
}

/*
 * Exercises the Weex "dialog" module's alert and confirm the way a page calls them, after
 * registering the app's modules through SplashActivity. callDialog instantiates the registered
 * class reflectively, invokes the named @JSMethod with parsed options and the shared callback,
 * idles the main looper, and returns the dialog Robolectric recorded last. One-shot answers land
 * in answers and keep-alive answers in keptAnswers, which tells a closing button apart from a link
 * tap that leaves the dialog open. Native graphics mode gives real text layout positions for the
 * link tap and lets saveScreen render a PNG.
 */
package com.wellebex.extend.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.example.htprfund.R;
import com.wellebex.fzfb.splash.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.weex.WXSDKEngine;
import org.apache.weex.WXSDKInstance;
import org.apache.weex.annotation.JSMethod;
import org.apache.weex.bridge.JSCallback;
import org.apache.weex.common.WXModule;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WXDialogModuleTest {

    private Activity activity;
    /**
     * Filled by invoke: the answers that close a dialog's exchange.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * Filled by invokeAndKeepAlive, as for a link click that leaves the callback usable.
     */
    private final List<Object> keptAnswers = new ArrayList<>();
    private final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            keptAnswers.add(data);
        }
    };

    @Before
    public void setUp() throws Exception {
        // callDialog looks "dialog" up by name in WXSDKEngine, so the app's registration must have
        // run first.
        registerTheAppsModules();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The start registers the Weex modules in SplashActivity.nextMain, a step behind the genuine-copy
     * check (which refuses under the host): create the splash, close the check's dialog, run that step.
     */
    static void registerTheAppsModules() {
        // Static and package-visible so WXGlobalDataModuleTest can register the same modules.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Dismissed so the check's dialog is no longer left showing.
        ShadowDialog.getLatestDialog().dismiss();
        splash.nextMain();
        // Clears Robolectric's dialog record so getLatestDialog in a test returns the module's
        // dialog, not the splash's.
        ShadowDialog.reset();
    }

    /** The Weex host's part: create the registered module for the page and call its @JSMethod. */
    private Dialog callDialog(String method, String options) throws Exception {
        WXModule module = WXSDKEngine.getModuleClass("dialog").getDeclaredConstructor().newInstance();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        // The method must take a Map and a JSCallback; any other parameter list throws
        // NoSuchMethodException.
        Method jsMethod = module.getClass().getMethod(method, Map.class, JSCallback.class);
        // Only @JSMethod methods are callable from a page, so the annotation is checked as the
        // host would.
        assertTrue(jsMethod.isAnnotationPresent(JSMethod.class));
        jsMethod.invoke(module, JSON.parseObject(options), callback);
        // Idling lets a show() posted to the main looper run before the dialog is looked up.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        // A missing view or one that is not a TextView throws, which fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Map<?, ?> lastAnswer() {
        // The most recent invoke answer; throws if none has arrived.
        return (Map<?, ?>) answers.get(answers.size() - 1);
    }

    @Test
    public void alertShowsItsTextsAndAnswersOk() throws Exception {
        Dialog dialog = callDialog("alert", "{title:'提示', message:'已提交', okText:'知道了'}");
        assertEquals("提示", text(dialog, R.id.dialog_title));
        assertEquals("已提交", text(dialog, R.id.dialog_content));
        assertEquals("知道了", text(dialog, R.id.dialog_submit));
        // Alert has no cancel button: GONE rather than INVISIBLE, so it takes no space.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel).getVisibility());

        dialog.findViewById(R.id.dialog_submit).performClick();
        ShadowLooper.idleMainLooper();
        // Compares a Boolean true, so a string "true" would not pass.
        assertEquals(true, lastAnswer().get("success"));
        assertEquals("ok", lastAnswer().get("result"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void confirmAnswersCancelOkAndDismiss() throws Exception {
        String options = "{title:'退出', message:'确定退出登录吗？', cancelText:'再想想', okText:'退出',"
                + " cancelTextColor:'#999', okTextColor:'#E24A4A', okTextFontSize:'36'}";
        Dialog dialog = callDialog("confirm", options);
        assertEquals("再想想", text(dialog, R.id.dialog_cancel));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_cancel).getVisibility());
        // The three-digit '#999' expands by doubling each digit, with opaque alpha: 0xFF999999.
        assertEquals(0xFF999999, ((TextView) dialog.findViewById(R.id.dialog_cancel)).getCurrentTextColor());
        // Rendered while the dialog still shows; the image in target/screens is for viewing and is
        // not asserted.
        saveScreen(activity, dialog, "weex_confirm.png");
        dialog.findViewById(R.id.dialog_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", lastAnswer().get("result"));

        callDialog("confirm", options).findViewById(R.id.dialog_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("ok", lastAnswer().get("result"));

        // cancel() is the back-press or outside-tap close, which the module answers as dismiss,
        // apart from both buttons.
        callDialog("confirm", options).cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("dismiss", lastAnswer().get("result"));
        // Three dialogs, three answers: each close answers exactly once.
        assertEquals(3, answers.size());
    }

    @Test
    public void linkInMessageAnswersClickWithItsIndex() throws Exception {
        Dialog dialog = callDialog("confirm", "{message:'请阅读《服务协议》和《隐私政策》',"
                + " links:[{text:'《服务协议》', color:'#4A90E2'}, {text:'《隐私政策》', color:'#4A90E2'}],"
                + " bolds:[{text:'请阅读'}]}");
        TextView content = dialog.findViewById(R.id.dialog_content);
        // a tap on the second link, where the text's layout puts it
        int offset = content.getText().toString().indexOf("《隐私") + 2;
        Layout layout = content.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates are shifted by the view's padding; y is the middle of the character's
        // line.
        float x = layout.getPrimaryHorizontal(offset) + content.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + content.getTotalPaddingTop();
        // A DOWN then an UP at the same point makes a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            content.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        ShadowLooper.idleMainLooper();

        Map<?, ?> answer = (Map<?, ?>) keptAnswers.get(0);
        assertEquals("click", answer.get("result"));
        // data is the link's zero-based index, so the second link gives 1.
        assertEquals(1, answer.get("data"));
        // The link tap answered only through invokeAndKeepAlive and left the dialog open.
        assertTrue(answers.isEmpty());
        assertTrue(dialog.isShowing());
    }

    private static void saveScreen(Activity activity, Dialog dialog, String name) throws Exception {
        // A fixed 480x800 canvas; views are measured AT_MOST so they may come out smaller, and are
        // then centered.
        int width = 480, height = 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View view : new View[] {activity.getWindow().getDecorView(), dialog.getWindow().getDecorView()}) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            canvas.save();
            // Centering example: a 400 px wide dialog on 480 is shifted by (480 - 400) / 2 = 40
            // px.
            canvas.translate((width - view.getMeasuredWidth()) / 2f, (height - view.getMeasuredHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
            // The loop draws the activity first, so the dim covers it and the dialog is drawn on
            // top.
            if (view != dialog.getWindow().getDecorView()) {
                canvas.drawColor(0x99000000); // the dim behind a dialog's window
            }
        }
        File dir = new File("target/screens");
        // The mkdirs result is ignored; if the folder is missing, opening the file below throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

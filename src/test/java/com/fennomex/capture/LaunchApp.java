/*
 * A single Robolectric test acts as a launch check rather than a set of assertions. It resolves
 * the launcher activity through the package manager, builds it, and grants every permission it
 * asks for until it stops asking. It then prints a text summary of the screen and renders the
 * window to a PNG. Native graphics mode and the fixed screen qualifiers give the drawing real
 * pixels at a set size.
 */
package com.fennomex.capture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches the manifest's launcher activity as a user does, taps Allow on each permission request,
 * prints what the screen shows and writes target/screenshot.png. Run with: mvn -q -o test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Limited to this package, so only its own launcher entries match; the first one is used,
        // and an empty result throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        // Setting the class name gives the intent an explicit component, as a launcher's intent
        // has.
        Activity activity = Robolectric.buildActivity(cls, main.setClassName(context, cls.getName())).setup().get();
        ShadowActivity.PermissionsRequest request, answered = null;
        // Loops while the latest request differs by reference from the one just answered, so it
        // stops once answering triggers no new request; with no request at all, null equals null
        // and the loop ends at once.
        while ((request = shadowOf(activity).getLastRequestedPermission()) != answered) {
            answered = request;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // Every requested permission is reported granted, one entry per name.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Runs work posted during creation and permission handling before the screen is read.
        ShadowLooper.idleMainLooper();

        System.out.println("Launched " + cls.getName());
        System.out.println("Title: " + activity.getTitle());
        RadioGroup sources = activity.findViewById(R.id.audioSourceConfig);
        for (int i = 0; i < sources.getChildCount(); i++) {
            RadioButton button = (RadioButton) sources.getChildAt(i);
            System.out.println("Source: (" + (button.isChecked() ? "x" : " ") + ") " + button.getText());
        }
        ExpandableListView settings = activity.findViewById(R.id.startCaptureExpandLV);
        for (int i = 0; i < settings.getExpandableListAdapter().getGroupCount(); i++) {
            System.out.println("Setting: " + settings.getExpandableListAdapter().getGroup(i));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
        // isShown is true only if the view and all its ancestors are visible.
        System.out.println("Record button: " + visible(activity, R.id.action_record)
                + ", file area: " + visible(activity, R.id.audioFileLayout)
                + ", choose-media button " + (activity.findViewById(R.id.chooseMediaButton).isEnabled() ? "enabled" : "disabled"));

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size under the configured qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String visible(Activity activity, int id) {
        return activity.findViewById(id).isShown() ? "shown" : "hidden";
    }
}

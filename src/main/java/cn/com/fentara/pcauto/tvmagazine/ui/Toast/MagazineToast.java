/*
 * Shows a short, centred toast with a custom inflated layout and text. A single static Toast is
 * created on the first call and reused, so each later call swaps in a freshly inflated view and
 * shows the same toast again.
 */
package cn.com.fentara.pcauto.tvmagazine.ui.Toast;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.pcauto.tvmagazine.R;

public class MagazineToast {
	private static TextView textView; 
	private static Toast toast;
	
	public static void show(Context context,String string){
		View view = LayoutInflater.from(context).inflate(R.layout.tv_readerview_toast_layout, null);
		textView = (TextView) view.findViewById(R.id.toastTv);
		textView.setText(string);
		if(toast == null){
			// The static toast keeps the context from the first call for as long as the class
			// stays loaded.
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(view);
		toast.show();
	}

}

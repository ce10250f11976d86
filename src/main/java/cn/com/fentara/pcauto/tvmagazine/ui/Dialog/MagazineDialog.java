/*
 * The Builder collects a message, two button labels and their listeners. create inflates a
 * title-less layout, sets the texts, and wires each button to call its listener with the dialog
 * and BUTTON_POSITIVE or BUTTON_NEGATIVE. The buttons never dismiss the dialog themselves; a
 * listener has to do that. Each button's listener must be set before that button is clicked.
 */
package cn.com.fentara.pcauto.tvmagazine.ui.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.com.fentara.pcauto.tvmagazine.R;

/**
 * 确认对话框：一段提示文字，确定和取消两个按钮
 */
public class MagazineDialog extends Dialog {

	public MagazineDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String message;
		private String positiveText, negativeText;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public MagazineDialog create() {
			// Declared final so the click handlers can pass this dialog to the listeners.
			final MagazineDialog dialog = new MagazineDialog(context);
			// Must be called before setContentView, which is why create sets the content last.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(R.layout.tv_dialog_layout, null);
			((TextView) layout.findViewById(R.id.messageTv)).setText(message);
			Button positiveBtn = (Button) layout.findViewById(R.id.positiveBtn);
			positiveBtn.setText(positiveText);
			positiveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read from the Builder at click time, so a later
					// setPositiveButton call also changes what an already created dialog calls.
					positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			Button negativeBtn = (Button) layout.findViewById(R.id.negativeBtn);
			negativeBtn.setText(negativeText);
			negativeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}

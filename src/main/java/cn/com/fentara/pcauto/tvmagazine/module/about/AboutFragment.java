/*
 * Shows the app's version name, read from the package manager for its own package and formatted
 * with the about_version string. If the lookup fails, the stack trace is printed and the version
 * text is left as the layout set it.
 */
package cn.com.fentara.pcauto.tvmagazine.module.about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.fentara.pcauto.tvmagazine.R;

/**
 * 关于：应用名称和版本号
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null root, so the container's layout params are not applied to the XML
		// root.
		View rootView = inflater.inflate(R.layout.tv_about_layout, null);
		TextView versionTv = (TextView) rootView.findViewById(R.id.versionTv);
		try {
			String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versionTv.setText(getString(R.string.about_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return rootView;
	}
}

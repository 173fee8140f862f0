/*
 * Checks at run time that the installed package carries the expected signing certificate. It reads
 * the package's signatures through PackageManager, parses the first one as an X.509 certificate
 * and compares a hash of its subject name with a fixed value. When the check fails it asks the
 * calling activity to show dialog 18.
 */
package ru.dalvalia.android.utils.market;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import javax.security.cert.X509Certificate;

public class LicenseCheck
{
	public static boolean checkSignature(Activity activity)
	{
		boolean valid = false;
		try
		{
			PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
			if (pkgInfo != null)
			{
				Signature[] signs = pkgInfo.signatures;
				// Only the subject of the first signing certificate is compared, by its hash
				if (0 < signs.length)
				{
					X509Certificate cert = X509Certificate.getInstance(signs[0].toByteArray());
					String subject = cert.getSubjectDN().getName();
					if ((subject != null) && (subject.hashCode() == 1593745027))
					{
						valid = true;
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
		// Every failure above leaves valid false and so also shows the dialog: a missing package,
		// an empty signature list, or a certificate that cannot be parsed, which lands in the
		// empty catch.
		if (!valid)
			activity.showDialog(18);
		return valid;
	}
}

// Stand-in for the Adjust SDK's AdjustDeeplink (see Adjust.kt): holds the link it was given.
package com.adjust.sdk

import android.net.Uri

class AdjustDeeplink(val deeplink: Uri)

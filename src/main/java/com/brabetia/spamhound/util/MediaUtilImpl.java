package com.brabetia.spamhound.util;

/**
 * The app's MediaUtil.
 */
public class MediaUtilImpl extends MediaUtil {
}

package com.brabetia.spamhound.util;

/**
 * Media helpers shared through the Factory; MediaUtilImpl is the instance in use.
 */
public abstract class MediaUtil {
}

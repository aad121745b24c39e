/*
 * Classifies the MIME types of parts with plain string checks; every check returns false for null.
 */
package com.brabetia.spamhound.mmslib;

/**
 * MIME types of message parts.
 */
public final class ContentType {
    public static final String TEXT_PLAIN = "text/plain";

    private ContentType() {
    }

    /**
     * Exact, case-sensitive match: "text/html" or "text/plain; charset=utf-8" does not count as
     * text.
     */
    public static boolean isTextType(final String contentType) {
        return TEXT_PLAIN.equals(contentType);
    }

    /**
     * Prefix checks are case-sensitive, so "Image/png" does not count as an image.
     */
    public static boolean isImageType(final String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isAudioType(final String contentType) {
        return contentType != null && contentType.startsWith("audio/");
    }

    public static boolean isVideoType(final String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }

    /**
     * Images and videos get a thumbnail in the conversation list.
     */
    public static boolean isConversationListPreviewableType(final String contentType) {
        return isImageType(contentType) || isVideoType(contentType);
    }
}

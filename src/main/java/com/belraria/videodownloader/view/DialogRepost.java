package com.belraria.videodownloader.view;

/**
 * Repost dialog slot of PopupMenuMore; reposting goes through InstagramRepostShareUtils.
 */
public class DialogRepost {
}

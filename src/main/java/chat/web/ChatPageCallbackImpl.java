/*
 * An empty implementation of the page callback that ChatWebViewClient receives.
 */
package chat.web;

public final class ChatPageCallbackImpl implements ChatWebViewClient.ChatPageCallback {
}

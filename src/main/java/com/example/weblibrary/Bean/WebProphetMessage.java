package com.example.weblibrary.Bean;

/**
 * A message given to startChatActivity; each one goes to the chat screen as Gson JSON.
 */
public class WebProphetMessage {
}

package ly.secret.android.chat.model;

import ly.secret.android.api.SecretService;

/**
 * Response of /_/mark-chat. Only ErrorCode and ErrorMessage are read.
 */
public class ResponseMarkChat extends SecretService.SlyResponse {
}

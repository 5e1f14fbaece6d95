package ly.secret.android.chat.model;

import ly.secret.android.api.SecretService;

/**
 * Response of /_/block-chat. Only ErrorCode and ErrorMessage are read.
 */
public class ResponseBlockChat extends SecretService.SlyResponse {
}

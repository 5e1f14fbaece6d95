package ly.secret.android.chat.model;

import ly.secret.android.api.SecretService;

/**
 * Response of /_/start-chat. Only ErrorCode and ErrorMessage are read.
 */
public class ResponseStartChat extends SecretService.SlyResponse {
}

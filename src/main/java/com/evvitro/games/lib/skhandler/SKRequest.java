package com.evvitro.games.lib.skhandler;

/**
 * A request to the store, as named in SKHandler.request(SKRequest, NSError).
 */
public class SKRequest {
}

package com.caltetor.client.android.model;

/**
 * A link option that a {@link Result} can carry.
 */
public class Link {
}

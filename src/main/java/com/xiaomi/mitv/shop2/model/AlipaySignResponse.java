/*
 * An empty model class with no fields or methods of its own.
 */
package com.xiaomi.mitv.shop2.model;

public class AlipaySignResponse {
}

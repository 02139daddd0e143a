/*
 * Plain holder for insurance display text, where isHtml marks whether content is HTML.
 */
package com.xiaomi.mitv.shop2.model;

public class InsuranceResponse {
  public String title;
  public String caption;
  public String content;
  public boolean isHtml;
  public String poster;
  public String desc;
}

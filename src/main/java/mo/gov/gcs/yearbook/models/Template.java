/*
 * Maps a row of the template table: a slug and one content string for each suffix en, pt and zh,
 * keyed by the id from Prototype, read by Gson from JSON and stored by xUtils under the same
 * names.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "template")
public class Template extends Prototype {

  /**
   * The column declares no uniqueness, so the table itself does not stop two rows from sharing a
   * slug.
   */
  @SerializedName("slug")
  @Column(name = "slug")
  private String slug;

  @SerializedName("content_en")
  @Column(name = "content_en")
  private String contentEn;

  @SerializedName("content_pt")
  @Column(name = "content_pt")
  private String contentPt;

  @SerializedName("content_zh")
  @Column(name = "content_zh")
  private String contentZh;

  public Template() {
    super();
  }

  public String getSlug() {
    return slug;
  }

  public void setSlug(String slug) {
    this.slug = slug;
  }

  public String getContentEn() {
    return contentEn;
  }

  public void setContentEn(String contentEn) {
    this.contentEn = contentEn;
  }

  public String getContentPt() {
    return contentPt;
  }

  public void setContentPt(String contentPt) {
    this.contentPt = contentPt;
  }

  public String getContentZh() {
    return contentZh;
  }

  public void setContentZh(String contentZh) {
    this.contentZh = contentZh;
  }
}

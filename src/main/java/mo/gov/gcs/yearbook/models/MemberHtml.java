/*
 * Maps a row of the member_html table that Gson fills from JSON and xUtils stores locally, each
 * field's JSON key equal to its column name, with the id coming from Prototype.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "member_html")
public class MemberHtml extends Prototype {

  @SerializedName("term")
  @Column(name = "term")
  private int term;

  /**
   * A key missing from the JSON leaves the int fields at 0 and the content strings null, since
   * Gson only sets the keys it finds.
   */
  @SerializedName("cat_id")
  @Column(name = "cat_id")
  private int catId;

  @SerializedName("content_en")
  @Column(name = "content_en")
  private String contentEn;

  @SerializedName("content_pt")
  @Column(name = "content_pt")
  private String contentPt;

  @SerializedName("content_zh")
  @Column(name = "content_zh")
  private String contentZh;

  /**
   * xUtils creates rows through this no-argument constructor when it reads the table.
   */
  public MemberHtml() {
    super();
  }

  public int getTerm() {
    return term;
  }

  public void setTerm(int term) {
    this.term = term;
  }

  public int getCatId() {
    return catId;
  }

  public void setCatId(int catId) {
    this.catId = catId;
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

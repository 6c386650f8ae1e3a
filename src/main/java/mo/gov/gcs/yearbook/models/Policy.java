/*
 * Maps the policy table, and the JSON with matching keys, to a bean carrying title, summary and
 * content in English, Portuguese and Chinese, plus a numeric term and update and deletion dates.
 * Each field uses one name for both Gson's @SerializedName and xUtils' @Column, so JSON keys and
 * database columns stay identical. Octopus reads these objects by class; for example,
 * findAllWith(Policy.class, "term", 5) selects the policies of term 5.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import java.sql.Date;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "policy")
public class Policy extends Prototype {

  @SerializedName("title_en")
  @Column(name = "title_en")
  private String titleEn;

  @SerializedName("title_pt")
  @Column(name = "title_pt")
  private String titlePt;

  @SerializedName("title_zh")
  @Column(name = "title_zh")
  private String titleZh;

  @SerializedName("summary_en")
  @Column(name = "summary_en")
  private String summaryEn;

  @SerializedName("summary_pt")
  @Column(name = "summary_pt")
  private String summaryPt;

  @SerializedName("summary_zh")
  @Column(name = "summary_zh")
  private String summaryZh;

  /**
   * Holds the full text in each language. toString prints all three in full.
   */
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
   * A primitive int, so a JSON object without a term key leaves it at 0 rather than null.
   */
  @SerializedName("term")
  @Column(name = "term")
  private int term;

  @SerializedName("updated_at")
  @Column(name = "updated_at")
  private Date updatedAt;

  @SerializedName("deleted_at")
  @Column(name = "deleted_at")
  private Date deletedAt;

  public Policy() {
    super();
  }

  public String getTitleEn() {
    return titleEn;
  }

  public void setTitleEn(String titleEn) {
    this.titleEn = titleEn;
  }

  public String getTitlePt() {
    return titlePt;
  }

  public void setTitlePt(String titlePt) {
    this.titlePt = titlePt;
  }

  public String getTitleZh() {
    return titleZh;
  }

  public void setTitleZh(String titleZh) {
    this.titleZh = titleZh;
  }

  public String getSummaryEn() {
    return summaryEn;
  }

  public void setSummaryEn(String summaryEn) {
    this.summaryEn = summaryEn;
  }

  public String getSummaryPt() {
    return summaryPt;
  }

  public void setSummaryPt(String summaryPt) {
    this.summaryPt = summaryPt;
  }

  public String getSummaryZh() {
    return summaryZh;
  }

  public void setSummaryZh(String summaryZh) {
    this.summaryZh = summaryZh;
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

  public int getTerm() {
    return term;
  }

  public void setTerm(int term) {
    this.term = term;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

  public Date getDeletedAt() {
    return deletedAt;
  }

  public void setDeletedAt(Date deletedAt) {
    this.deletedAt = deletedAt;
  }

  /**
   * Prints every field, including all three content texts, so the output can be very long.
   */
  @Override
  public String toString() {
    return "Policy{" +
        "titleEn='" + titleEn + '\'' +
        ", titlePt='" + titlePt + '\'' +
        ", titleZh='" + titleZh + '\'' +
        ", summaryEn='" + summaryEn + '\'' +
        ", summaryPt='" + summaryPt + '\'' +
        ", summaryZh='" + summaryZh + '\'' +
        ", contentEn='" + contentEn + '\'' +
        ", contentPt='" + contentPt + '\'' +
        ", contentZh='" + contentZh + '\'' +
        ", term=" + term +
        ", updatedAt=" + updatedAt +
        ", deletedAt=" + deletedAt +
        '}';
  }
}

/*
 * Maps the event table, and the JSON with matching keys, to a bean holding a title in English,
 * Portuguese and Chinese, an event_at value kept as a string, and update and deletion dates. Gson
 * reads the fields through @SerializedName, and xUtils stores them through @Column under the same
 * names.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import java.sql.Date;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "event")
public class Event extends Prototype {
  @SerializedName("title_en")
  @Column(name = "title_en")
  private String titleEn;

  @SerializedName("title_pt")
  @Column(name = "title_pt")
  private String titlePt;

  @SerializedName("title_zh")
  @Column(name = "title_zh")
  private String titleZh;

  /**
   * Kept as a String rather than a date. Octopus.findFirstOrder filters on this column by
   * comparing it with null.
   */
  @SerializedName("event_at")
  @Column(name = "event_at")
  private String eventAt;

  @SerializedName("updated_at")
  @Column(name = "updated_at")
  private Date updatedAt;

  @SerializedName("deleted_at")
  @Column(name = "deleted_at")
  private Date deletedAt;

  public Event() {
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

  public String getEventAt() {
    return eventAt;
  }

  public void setEventAt(String eventAt) {
    this.eventAt = eventAt;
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
   * Lists every field for logging, and a null field prints as the word null.
   */
  @Override
  public String toString() {
    return "Event{" +
        "titleEn='" + titleEn + '\'' +
        ", titlePt='" + titlePt + '\'' +
        ", titleZh='" + titleZh + '\'' +
        ", eventAt='" + eventAt + '\'' +
        ", updatedAt=" + updatedAt +
        ", deletedAt=" + deletedAt +
        '}';
  }
}

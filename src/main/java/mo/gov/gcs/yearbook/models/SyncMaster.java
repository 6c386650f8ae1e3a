/*
 * Maps a row of sync_master, a category and a java.sql.Date beside the id from Prototype, filled
 * by Gson and stored by xUtils.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import java.sql.Date;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "sync_master")
public class SyncMaster extends Prototype {

  @SerializedName("category")
  @Column(name = "category")
  private String category;

  @SerializedName("date")
  @Column(name = "date")
  private Date date;

  public SyncMaster() {
    super();
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  @Override
  public String toString() {
    // java.sql.Date prints as yyyy-mm-dd, so the time of day is left out here; a null date prints
    // as null.
    return "SyncMaster{" +
        "id=" + getId() +
        ", category='" + category + '\'' +
        ", date=" + date +
        '}';
  }
}

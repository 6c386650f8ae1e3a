/*
 * Maps a row of the stat table, a value for a category id and a term beside the id from Prototype,
 * filled by Gson and stored by xUtils under matching names.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "stat")
public class Stat extends Prototype {

  @SerializedName("cat_id")
  @Column(name = "cat_id")
  private int catId;

  @SerializedName("term")
  @Column(name = "term")
  private int term;

  /**
   * The value stays text, so any number in it has to be parsed by whoever reads it.
   */
  @SerializedName("val")
  @Column(name = "val")
  private String val;

  public Stat() {
    super();
  }

  public int getCatId() {
    return catId;
  }

  public void setCatId(int catId) {
    this.catId = catId;
  }

  public int getTerm() {
    return term;
  }

  public void setTerm(int term) {
    this.term = term;
  }

  public String getVal() {
    return val;
  }

  public void setVal(String val) {
    this.val = val;
  }
}

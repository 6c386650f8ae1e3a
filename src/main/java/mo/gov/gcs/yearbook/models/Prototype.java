package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;

/**
 * Base of every synced table: the id comes from the server, so it is not generated here.
 */
public class Prototype {

  @SerializedName("id")
  @Column(name = "id", isId = true, autoGen = false)
  private int id;

  public Prototype() {}

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }
}

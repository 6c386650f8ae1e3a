/*
 * Maps one slug and value pair of the setting table, read by Gson from JSON and stored by xUtils
 * under the same names; both are strings, so a missing key leaves null.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "setting")
public class Setting extends Prototype {

  @SerializedName("slug")
  @Column(name = "slug")
  private String slug;

  @SerializedName("value")
  @Column(name = "value")
  private String value;

  public Setting() {
    super();
  }

  public String getSlug() {
    return slug;
  }

  public void setSlug(String slug) {
    this.slug = slug;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}

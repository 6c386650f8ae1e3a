/*
 * Maps a row of the stat_cat table: a slug, a name and a unit for each suffix en, pt and zh, and
 * the fields level, lft, rgt and rootId. Gson fills it from JSON and xUtils stores it, each JSON
 * key equal to its column name, with the id from Prototype.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "stat_cat")
public class StatCat extends Prototype {

  @SerializedName("slug")
  @Column(name = "slug")
  private String slug;

  /**
   * The three names and three units are filled independently; a key absent from the JSON leaves
   * its own field null, with no fallback to another suffix.
   */
  @SerializedName("name_en")
  @Column(name = "name_en")
  private String nameEn;

  @SerializedName("name_pt")
  @Column(name = "name_pt")
  private String namePt;

  @SerializedName("name_zh")
  @Column(name = "name_zh")
  private String nameZh;

  @SerializedName("unit_en")
  @Column(name = "unit_en")
  private String unitEn;

  @SerializedName("unit_pt")
  @Column(name = "unit_pt")
  private String unitPt;

  @SerializedName("unit_zh")
  @Column(name = "unit_zh")
  private String unitZh;

  @SerializedName("level")
  @Column(name = "level")
  private int level;

  /**
   * level, lft, rgt and rootId are stored as received: nothing here checks that lft is below rgt
   * or that rootId names an existing row, and a missing key gives 0.
   */
  @SerializedName("lft")
  @Column(name = "lft")
  private int lft;

  @SerializedName("rgt")
  @Column(name = "rgt")
  private int rgt;

  @SerializedName("root_id")
  @Column(name = "root_id")
  private int rootId;

  public StatCat() {
    super();
  }

  public String getSlug() {
    return slug;
  }

  public void setSlug(String slug) {
    this.slug = slug;
  }

  public String getNameEn() {
    return nameEn;
  }

  public void setNameEn(String nameEn) {
    this.nameEn = nameEn;
  }

  public String getNamePt() {
    return namePt;
  }

  public void setNamePt(String namePt) {
    this.namePt = namePt;
  }

  public String getNameZh() {
    return nameZh;
  }

  public void setNameZh(String nameZh) {
    this.nameZh = nameZh;
  }

  public String getUnitEn() {
    return unitEn;
  }

  public void setUnitEn(String unitEn) {
    this.unitEn = unitEn;
  }

  public String getUnitPt() {
    return unitPt;
  }

  public void setUnitPt(String unitPt) {
    this.unitPt = unitPt;
  }

  public String getUnitZh() {
    return unitZh;
  }

  public void setUnitZh(String unitZh) {
    this.unitZh = unitZh;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getLft() {
    return lft;
  }

  public void setLft(int lft) {
    this.lft = lft;
  }

  public int getRgt() {
    return rgt;
  }

  public void setRgt(int rgt) {
    this.rgt = rgt;
  }

  public int getRootId() {
    return rootId;
  }

  public void setRootId(int rootId) {
    this.rootId = rootId;
  }
}

/*
 * Maps one row of the book_xml table, and the JSON object with the same keys, to a bean holding a
 * book's XML text, its hash, root id, term and update date. Each field carries the same name for
 * Gson deserialization and for the xUtils column mapping. Renaming only one of the two annotations
 * on a field splits the JSON key from the database column.
 */
package mo.gov.gcs.yearbook.models;

import com.google.gson.annotations.SerializedName;

import java.sql.Date;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "book_xml")
public class BookXml extends Prototype {

  @SerializedName("root_id")
  @Column(name = "root_id")
  private int rootId;

  @SerializedName("term")
  @Column(name = "term")
  private int term;

  @SerializedName("xml")
  @Column(name = "xml")
  private String xml;

  @SerializedName("xml_hash")
  @Column(name = "xml_hash")
  private String xmlHash;

  @SerializedName("updated_at")
  @Column(name = "updated_at")
  private Date updatedAt;

  public BookXml() { super(); }

  public int getRootId() {
    return rootId;
  }

  public void setRootId(int rootId) {
    this.rootId = rootId;
  }

  public int getTerm() {
    return term;
  }

  public void setTerm(int term) {
    this.term = term;
  }

  public String getXml() {
    return xml;
  }

  public void setXml(String xml) {
    this.xml = xml;
  }

  public String getXmlHash() {
    return xmlHash;
  }

  public void setXmlHash(String xmlHash) {
    this.xmlHash = xmlHash;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }
}

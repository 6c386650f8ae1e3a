package mo.gov.gcs.yearbook.models;

/**
 * What the shelf needs of a book: its year, cover and ids.
 */
public class BookMini {

  private int id;
  private int rootId;
  private int term;
  private String cover;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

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

  public String getCover() {
    return cover;
  }

  public void setCover(String cover) {
    this.cover = cover;
  }
}

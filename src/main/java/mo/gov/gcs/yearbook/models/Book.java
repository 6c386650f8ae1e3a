/*
 * Holds a book's table of contents as nested string-keyed maps. A Chapter is an ordered list of
 * Dict entries, and an entry can hold a nested Chapter under the key "chapters", which forms a
 * tree. parentId searches one level down, while indexOf searches the whole tree recursively. Book
 * pairs this tree with a BookMini.
 */
package mo.gov.gcs.yearbook.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Book {

  private BookMini bookMini;
  private Chapter chapter;

  public static Chapter newChapter() {
    return new Chapter();
  }

  public static Dict newDict() {
    return new Dict();
  }

  /**
   * Needs setChapter first, and counts top-level entries only.
   */
  public int size() {
    return chapter.size();
  }

  public BookMini getBookMini() {
    return bookMini;
  }

  public void setBookMini(BookMini bookMini) {
    this.bookMini = bookMini;
  }

  public Chapter getChapter() {
    return chapter;
  }

  public void setChapter(Chapter chapter) {
    this.chapter = chapter;
  }

  public static class Dict {
    private Map<String, Object> _dict;

    private Dict() { _dict = new HashMap<String, Object>(); }

    public Object get(String key) {
      return _dict.get(key);
    }

    public void put(String key, Object d) {
      // The first write wins: putting a key that is already present is ignored, so a stored value
      // cannot be replaced.
      if(!contain(key)) {
        _dict.put(key, d);
      }
    }

    public boolean contain(final String key) {
      return _dict.containsKey(key);
    }
  }

  public static class Chapter {
    private List<Dict> _dictionary;

    private Chapter() {
      _dictionary = new ArrayList<Dict>();
    }

    public Dict valueAt(int index) {
      // An index at or past the end gives null; for example, size 3 and index 3 returns null.
      if(_dictionary.size() > index) {
        return _dictionary.get(index);
      }
      return null;
    }

    public void push(Dict d) {
      _dictionary.add(d);
    }

    public int size() {
      return _dictionary.size();
    }

    public boolean contain(Dict d) {
      if(_dictionary.isEmpty()) {
        return false;
      }

      // Entries match when their "title" strings are equal, so every stored entry needs a String
      // title.
      String dk = (String) d.get("title");

      for(Dict d_ : _dictionary) {
        String sd = (String) d_.get("title");

        if(sd.equals(dk)) {
          return true;
        }
      }

      return false;
    }

    /**
     * Returns the top-level index whose direct "chapters" hold a title match. Grandchildren are
     * not searched.
     */
    public int parentId(Dict target) {
      int len = _dictionary.size();

      for(int i = 0; i < len; ++i) {
        Dict quest = _dictionary.get(i);

        if(quest.contain("chapters")) {
          Chapter chapter = (Chapter) quest.get("chapters");

          if(chapter.contain(target)) {
            return i;
          }
        }
      }
      return -1;
    }

    public int indexOf(Dict target) {
      int len = _dictionary.size();

      for(int i = 0; i < len; ++i) {
        Dict quest = _dictionary.get(i);

        // Dict does not override equals, so this is a reference match. A match inside a nested
        // chapter returns its index within that chapter; for example, the second child of entry 0
        // gives 1.
        if(quest.equals(target)) {
          return i;
        } else {
          if(quest.contain("chapters")) {
            Chapter chapter = (Chapter) quest.get("chapters");
            int index = chapter.indexOf(target);

            if(index != -1) {
              return index;
            }
          }
        }
      }
      return -1;
    }
  }
}

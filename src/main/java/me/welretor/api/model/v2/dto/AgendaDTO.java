/*
 * Serializable result of loading one agenda item: a query status, the item and its parent, linked
 * people, sessions, files, surveys and a polls flag, filled through setters after construction.
 * The item URI is transient because android.net.Uri is not Serializable, so writeObject and
 * readObject carry it as a string after the default fields. ItemLink turns one cursor row into a
 * person entry that can be sorted by last name.
 */
package me.welretor.api.model.v2.dto;

import android.database.Cursor;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import me.welretor.model.Item;
import me.welretor.model.ItemFile;
import me.welretor.model.Survey;
import me.welretor.ui.agenda.details.view.HorizontalPersonListView;

public class AgendaDTO implements Serializable {
  /**
   * Values for queryStatus; the no-argument constructor leaves it at 0, which matches none of
   * them.
   */
  public static final int LOADED = 1, ERROR = 2, NOT_FOUND = 3;
  private int queryStatus;
  private Item item;
  private Item parentItem;
  private List<ItemLink> speakers, exhibitors;
  private List<Item> sessions;
  private transient Uri mAgendaItemUri;
  private List<ItemFile> itemFiles;
  private List<Survey> surveys;
  private boolean hasPolls = false;

  public AgendaDTO() {
  }


  /**
   * Only the status and URI are set here; the lists and items stay null until their setters run.
   */
  public AgendaDTO(int queryStatus, Uri agendaItemUri) {
    super();
    this.queryStatus = queryStatus;
    mAgendaItemUri = agendaItemUri;
  }


  public Item getItem() {
    return item;
  }


  public void setItem(Item item) {
    this.item = item;
  }


  public Item getParentItem() {
    return parentItem;
  }


  public void setParentItem(Item parentItem) {
    this.parentItem = parentItem;
  }


  public List<ItemLink> getSpeakers() {
    return speakers;
  }


  public void setSpeakers(List<ItemLink> speakers) {
    this.speakers = speakers;
  }


  public List<ItemLink> getExhibitors() {
    return exhibitors;
  }


  public void setExhibitors(List<ItemLink> exhibitors) {
    this.exhibitors = exhibitors;
  }


  public int getQueryStatus() {
    return queryStatus;
  }


  public void setQueryStatus(int queryStatus) {
    this.queryStatus = queryStatus;
  }


  public Uri getAgendaItemUri() {
    return mAgendaItemUri;
  }


  public void setAgendaItemUri(Uri agendaItemUri) {
    this.mAgendaItemUri = agendaItemUri;
  }


  /**
   * Default fields are written first and the URI string (or null) last; readObject must read them
   * back in this same order or the stream is misread.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeObject(mAgendaItemUri == null ? null : mAgendaItemUri.toString());
  }


  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    String uri = (String) in.readObject();
    mAgendaItemUri = uri == null ? null : Uri.parse(uri);
  }


  public List<ItemFile> getItemFiles() {
    return itemFiles;
  }


  public void setItemFiles(List<ItemFile> itemFiles) {
    this.itemFiles = itemFiles;
  }


  public List<Survey> getSurveys() {
    return surveys;
  }


  public void setSurveys(List<Survey> surveys) {
    this.surveys = surveys;
  }


  public boolean hasPolls() {
    return this.hasPolls;
  }


  public void setHasPolls(boolean hasPolls) {
    this.hasPolls = hasPolls;
  }


  public List<Item> getSessions() {
    return sessions;
  }


  public void setSessions(List<Item> sessions) {
    this.sessions = sessions;
  }


  public static class ItemLink implements HorizontalPersonListView.Person, Serializable {
    public String id, name, lastName, imageUrl, title, company, itemRelationshipType;

    // Column order: id, name, last name, image URL, title, company, relationship type
    public ItemLink(Cursor cursor) {
      id = cursor.getString(1);
      name = cursor.getString(2);
      lastName = cursor.getString(3);
      imageUrl = cursor.getString(4);
      title = cursor.getString(5);
      company = cursor.getString(6);
      itemRelationshipType = cursor.getString(7);
    }

    /**
     * Case is ignored, so "adams" sorts before "Baker"; a null lastName on the left throws
     * NullPointerException.
     */
    public static Comparator<ItemLink> COMPARE_BY_LAST_NAME = new Comparator<ItemLink>() {
      @Override
      public int compare(ItemLink one, ItemLink other) {
        return one.lastName.compareToIgnoreCase(other.lastName);
      }
    };

    public String getLastName() {
      return lastName;
    }

    public String getTitle() {
      return title;
    }

    public String getCompany() {
      return company;
    }

    @Override
    public String getId() {
      return id;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getImageUrl() {
      return imageUrl;
    }

    /**
     * Returns SPEAKER for every link; itemRelationshipType is not consulted here.
     */
    @Override
    public HorizontalPersonListView.Person.PersonType getPersonType() {
      return HorizontalPersonListView.Person.PersonType.SPEAKER;
    }

  }
}

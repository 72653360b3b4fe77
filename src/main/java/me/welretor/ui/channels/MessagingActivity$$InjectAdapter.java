/*
 * Dagger binding that builds and fills MessagingActivity. attach looks up the MessagingManager
 * binding and BaseFragmentActivity's members binding. getDependencies reports both as
 * member-injection dependencies. injectMembers sets the field, then passes the same object to the
 * supertype binding so the base class's fields are filled too. attach must run before get or
 * injectMembers, since both bindings are null until then.
 */
package me.welretor.ui.channels;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import me.welretor.activity.BaseFragmentActivity;
import me.welretor.cache.channels.MessagingManager;

/**
 * Members injector source for Dagger.
 * This class is generated
 */
public final class MessagingActivity$$InjectAdapter extends Binding<MessagingActivity> implements Provider<MessagingActivity>, MembersInjector<MessagingActivity> {
  private Binding<MessagingManager> mMessagingManager;
  private Binding<BaseFragmentActivity> supertype;

  public MessagingActivity$$InjectAdapter() {
    super("me.welretor.ui.channels.MessagingActivity", "members/me.welretor.ui.channels.MessagingActivity", false, MessagingActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    mMessagingManager = (Binding<MessagingManager>) linker.requestBinding("me.welretor.cache.channels.MessagingManager", MessagingActivity.class, getClass().getClassLoader());
    supertype = (Binding<BaseFragmentActivity>) linker.requestBinding("members/me.welretor.activity.BaseFragmentActivity", MessagingActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(mMessagingManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Builds the activity with its no-arg constructor, then injects it as injectMembers does.
   */
  @Override
  public MessagingActivity get() {
    MessagingActivity result = new MessagingActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MessagingActivity object) {
    object.mMessagingManager = mMessagingManager.get();
    // Passes the object on so BaseFragmentActivity's own injected fields are set after this
    // class's field.
    supertype.injectMembers(object);
  }

}

package fr.syronex.pantheon.ariane.ui;

/**
 * Ariane classes that are internationalizable
 * are required to implement this interface.
 */
public interface ILocalizable {

  /**
   * Set or reset the possible NLS text associated to HMI items.
   */
  void setInternationalText();
}

/*
 * Adapts ReceiptPositionHelper.processPosition to a BiConsumer, forwarding each entity and its
 * Syncable unchanged.
 */
package app.payment;

import app.model.ChangeTrackedEntity;

public final class ResultBiConsumer implements java.util.function.BiConsumer<ChangeTrackedEntity, ChangeTrackedEntity.Syncable> {
  @Override
  public final void accept(ChangeTrackedEntity entity, ChangeTrackedEntity.Syncable syncable) {
    ReceiptPositionHelper.processPosition(entity, syncable);
  }
}

/*
 * Click handler for a BaseDialog's confirm view: it runs the owner's setconfirm hook, then cancels
 * the owner's dialog.
 */
package com.zennelio.miya.uitls;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener
{
  final BaseDialog owner;

  ConfirmClickListener(BaseDialog baseDialog)
  {
    this.owner = baseDialog;
  }

  public final void onClick(View paramView)
  {
    this.owner.setconfirm();
    this.owner.dialog.cancel();
  }
}

package unnamed;

/**
 * A toggle with two choices, where choices holds string ids.
 */
public class TabItem extends ListView {
   private int[] choices = new int[2];
   private ToggleListener callback;
   private int toggleId;
   private boolean selectedFlag;
   private boolean confirmedFlag;

   public TabItem(int titleId, int firstText, int secondText, ToggleListener callback, int toggleId, boolean transparent) {
      super(titleId, 2, transparent);
      this.choices[0] = firstText;
      this.choices[1] = secondText;
      this.callback = callback;
      this.toggleId = toggleId;
   }

   public String getItemText(int index) {
      return StringTable.getString(this.choices[index]);
   }

   public void activate(int index) {
      // Only the first choice sets selectedFlag.
      this.selectedFlag = index == 0;
      this.select(-2);
   }

   public boolean handleEvent(AppHost host) {
      // Clearing confirmedFlag makes the next update report to the callback exactly once.
      this.confirmedFlag = false;
      this.selectedFlag = false;
      return super.handleEvent(host);
   }

   public void update() {
      super.update();
      if (!this.confirmedFlag) {
         this.confirmedFlag = true;
         this.callback.onToggle(this.toggleId, this.selectedFlag);
      }

   }
}

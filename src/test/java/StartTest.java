import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void bootLoaderReadsThePacksAndReachesTheMainMenu() {
      Harness.toMainMenu();
      assertEquals(1, Harness.top());
      assertNotNull(App.mainFont);
   }
}

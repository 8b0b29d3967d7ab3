/*
 * Loads a game page from the app's assets into HtmlUnit. It replaces window.Android with an object
 * whose setScore and setData push entries onto window.calls, and it sets game.grid and game.score
 * directly. A key press or button click then drives the page, and the tests compare the joined
 * calls and the game state as text. Each test gets a fresh WebClient, which is closed after it.
 */
package com.cyrotor.galore2048;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.host.event.KeyboardEvent;
import org.junit.After;
import org.junit.Test;

import java.io.File;

/** The game page in HtmlUnit, with an Android object that records what the page sends. */
public class PageTest {
	private final WebClient client = new WebClient();

	@After
	public void close() {
		client.close();
	}

	private HtmlPage open(String name, String grid, int score) throws Exception {
		// The path is relative to the working directory, so the tests must run from the module
		// root.
		HtmlPage page = client.getPage(new File("src/main/assets/2048galore/" + name).toURI().toURL());
		// The bridge is installed after the page has loaded, so only calls made after open returns
		// are recorded; setScore entries get a "score " prefix to tell them apart from setData.
		page.executeJavaScript("window.calls = []; window.Android = {"
				+ " setScore: function (s) { calls.push('score ' + s); },"
				+ " setData: function (d) { calls.push(d); } };"
				+ " game.grid = " + grid + "; game.score = " + score + ";");
		return page;
	}

	private static String run(HtmlPage page, String expression) {
		// Wrapping the expression in String() turns numbers and booleans into text such as "0" or
		// "false" for comparison.
		return (String) page.executeJavaScript("String(" + expression + ")").getJavaScriptResult();
	}

	@Test
	public void aMergeAddsToTheScoreAndReportsIt() throws Exception {
		// Left merges 2,2 into 4 and 4,4 into 8: 12 + 4 + 8 = 24, reported once, and the 8 in the
		// bottom row slides to column 0.
		HtmlPage page = open("classic.html", "[[2,2,4,4],[0,0,0,0],[0,0,0,0],[0,0,0,8]]", 12);
		page.getBody().type(KeyboardEvent.DOM_VK_LEFT);

		assertEquals("score 24", run(page, "calls.join()"));
		assertEquals("4,8", run(page, "game.grid[0].slice(0, 2).join()"));
		assertEquals("8", run(page, "game.grid[3][0]"));
	}

	@Test
	public void reaching2048SendsTheScoreThenWonAndNextSendsNext() throws Exception {
		// Merging the two 1024 tiles adds 2048 to 100, giving 2148, then Won. On playcards.html
		// there is no next button.
		HtmlPage page = open("chess.html", "[[1024,1024,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]]", 100);
		page.getBody().type(KeyboardEvent.DOM_VK_LEFT);
		assertEquals("score 2148,Won", run(page, "calls.join()"));

		page.getHtmlElementById("next").click();
		assertEquals("score 2148,Won,Next", run(page, "calls.join()"));

		HtmlPage last = open("playcards.html", "[[1024,1024,0,0],[0,0,0,0],[0,0,0,0],[0,0,0,0]]", 0);
		last.getBody().type(KeyboardEvent.DOM_VK_LEFT);
		assertEquals("score 2048,Won", run(last, "calls.join()"));
		assertNull(last.getElementById("next"));
	}

	@Test
	public void aFullBoardWithNoMergeEndsTheGameAndTryAgainStartsANewOne() throws Exception {
		// Moving left merges nothing and only slides the bottom row, so no score is sent and the
		// page reports only Game Over.
		HtmlPage page = open("dice.html",
				"[[2,4,2,4],[4,2,4,2],[2,4,2,16],[0,8,32,64]]", 500);
		page.getBody().type(KeyboardEvent.DOM_VK_LEFT);
		assertEquals("Game Over", run(page, "calls.join()"));

		page.getHtmlElementById("retry").click();
		assertEquals("0", run(page, "game.score"));
		assertEquals("false", run(page, "game.over"));
		// Flattening the grid and counting the non-zero cells checks that a new game starts with
		// two tiles.
		assertEquals("2", run(page, "[].concat.apply([], game.grid).filter(Boolean).length"));
	}
}

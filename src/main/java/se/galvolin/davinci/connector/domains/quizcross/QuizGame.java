package se.galvolin.davinci.connector.domains.quizcross;

import java.util.List;

import se.galvolin.davinci.connector.domains.Game;

/**
 * state: 0 request, 1 running, 2 finished. The time left values are seconds (blitz games).
 * resignedPlayer is the slot (1 or 2) that resigned or ran out of time, 0 if none; the unread
 * counts are each player's unread chat messages; chatMessages is the game's chat, oldest first.
 */
public class QuizGame extends Game {

	private int state;
	private int currentPlayer;
	private int lastRoundPlayed;
	private long player1TimeLeft;
	private long player2TimeLeft;
	private int resignedPlayer;
	private int player1UnreadChats;
	private int player2UnreadChats;
	private List<ChatMessage> chatMessages;

	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
	public int getCurrentPlayer() { return currentPlayer; }
	public void setCurrentPlayer(int currentPlayer) { this.currentPlayer = currentPlayer; }
	public int getLastRoundPlayed() { return lastRoundPlayed; }
	public void setLastRoundPlayed(int lastRoundPlayed) { this.lastRoundPlayed = lastRoundPlayed; }
	public long getPlayer1TimeLeft() { return player1TimeLeft; }
	public void setPlayer1TimeLeft(long player1TimeLeft) { this.player1TimeLeft = player1TimeLeft; }
	public long getPlayer2TimeLeft() { return player2TimeLeft; }
	public void setPlayer2TimeLeft(long player2TimeLeft) { this.player2TimeLeft = player2TimeLeft; }
	public int getResignedPlayer() { return resignedPlayer; }
	public void setResignedPlayer(int resignedPlayer) { this.resignedPlayer = resignedPlayer; }
	public int getPlayer1UnreadChats() { return player1UnreadChats; }
	public void setPlayer1UnreadChats(int player1UnreadChats) { this.player1UnreadChats = player1UnreadChats; }
	public int getPlayer2UnreadChats() { return player2UnreadChats; }
	public void setPlayer2UnreadChats(int player2UnreadChats) { this.player2UnreadChats = player2UnreadChats; }
	public List<ChatMessage> getChatMessages() { return chatMessages; }
	public void setChatMessages(List<ChatMessage> chatMessages) { this.chatMessages = chatMessages; }

	/** One chat line: the sender's user id, the text and the server time (ms). */
	public static class ChatMessage {
		private long userId;
		private String message;
		private long timestamp;

		public long getUserId() { return userId; }
		public void setUserId(long userId) { this.userId = userId; }
		public String getMessage() { return message; }
		public void setMessage(String message) { this.message = message; }
		public long getTimestamp() { return timestamp; }
		public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
	}
}

// The 2048 game that every theme page shares. The page reports to its screen through the
// Android bridge: setScore after a move that scores, setData("Won") when a 2048 tile first
// forms, setData("Next") from the Next button and setData("Game Over") when no move is left.
// A page whose body has the class "last" is the last theme and offers no Next button.
var game = {
	grid: [],
	score: 0,
	won: false,
	over: false
};

var board, scoreView, nextButton, retryButton;

var TILE_COLOURS = {
	2: '#eeeeee', 4: '#ffe082', 8: '#ffb74d', 16: '#ff8a65', 32: '#e53935', 64: '#ad1457',
	128: '#6a1b9a', 256: '#283593', 512: '#0277bd', 1024: '#00796b', 2048: '#2e7d32'
};

function newGame() {
	game.grid = [];
	for (var r = 0; r < 4; r++) {
		game.grid.push([0, 0, 0, 0]);
	}
	game.score = 0;
	game.won = false;
	game.over = false;
	addTile();
	addTile();
	render();
}

function addTile() {
	var empty = [];
	for (var r = 0; r < 4; r++) {
		for (var c = 0; c < 4; c++) {
			if (!game.grid[r][c]) {
				empty.push([r, c]);
			}
		}
	}
	var cell = empty[Math.floor(Math.random() * empty.length)];
	game.grid[cell[0]][cell[1]] = Math.random() < 0.9 ? 2 : 4;
}

// The cells of row or column i, starting from the side that the tiles slide towards.
function line(dir, i) {
	var cells = [];
	for (var j = 0; j < 4; j++) {
		var k = dir === 'right' || dir === 'down' ? 3 - j : j;
		cells.push(dir === 'left' || dir === 'right' ? [i, k] : [k, i]);
	}
	return cells;
}

function move(dir) {
	if (game.over) {
		return;
	}
	var gained = 0, changed = false, made2048 = false;
	for (var i = 0; i < 4; i++) {
		var cells = line(dir, i);
		var values = cells.map(function (p) { return game.grid[p[0]][p[1]]; }).filter(Boolean);
		var slid = [];
		for (var j = 0; j < values.length; j++) {
			if (values[j] === values[j + 1]) {
				slid.push(values[j] * 2);
				gained += values[j] * 2;
				made2048 = made2048 || values[j] * 2 === 2048;
				j++;
			} else {
				slid.push(values[j]);
			}
		}
		cells.forEach(function (p, j) {
			var value = slid[j] || 0;
			changed = changed || game.grid[p[0]][p[1]] !== value;
			game.grid[p[0]][p[1]] = value;
		});
	}
	if (!changed) {
		return;
	}
	addTile();
	if (gained) {
		game.score += gained;
		Android.setScore(String(game.score));
	}
	if (made2048 && !game.won) {
		game.won = true;
		Android.setData('Won');
	}
	if (!canMove()) {
		game.over = true;
		Android.setData('Game Over');
	}
	render();
}

function canMove() {
	for (var r = 0; r < 4; r++) {
		for (var c = 0; c < 4; c++) {
			var value = game.grid[r][c];
			if (!value || (c < 3 && value === game.grid[r][c + 1])
					|| (r < 3 && value === game.grid[r + 1][c])) {
				return true;
			}
		}
	}
	return false;
}

function render() {
	board.innerHTML = '';
	for (var r = 0; r < 4; r++) {
		for (var c = 0; c < 4; c++) {
			var value = game.grid[r][c];
			var tile = document.createElement('div');
			tile.className = 'tile';
			if (value) {
				tile.textContent = value;
				tile.style.background = TILE_COLOURS[value] || '#212121';
				tile.style.color = value <= 16 ? '#212121' : '#ffffff';
			}
			board.appendChild(tile);
		}
	}
	scoreView.textContent = 'Score: ' + game.score;
	if (nextButton) {
		nextButton.style.display = game.won ? '' : 'none';
	}
	retryButton.style.display = game.over ? '' : 'none';
}

function button(id, text, onClick) {
	var b = document.createElement('button');
	b.id = id;
	b.textContent = text;
	b.addEventListener('click', onClick);
	return b;
}

function build() {
	var heading = document.createElement('h1');
	heading.textContent = document.title;
	scoreView = document.createElement('div');
	scoreView.id = 'score';
	board = document.createElement('div');
	board.id = 'board';
	retryButton = button('retry', 'Try again', newGame);
	var parts = [heading, scoreView, board, retryButton];
	if (!document.body.classList.contains('last')) {
		nextButton = button('next', 'Next', function () { Android.setData('Next'); });
		parts.push(nextButton);
	}
	parts.forEach(function (part) { document.body.appendChild(part); });
}

var KEYS = { 37: 'left', 38: 'up', 39: 'right', 40: 'down' };
document.addEventListener('keydown', function (e) {
	if (KEYS[e.keyCode]) {
		e.preventDefault();
		move(KEYS[e.keyCode]);
	}
});

var touchStart = null;
document.addEventListener('touchstart', function (e) {
	touchStart = e.touches[0];
});
document.addEventListener('touchend', function (e) {
	var end = e.changedTouches[0];
	var dx = end.clientX - touchStart.clientX, dy = end.clientY - touchStart.clientY;
	if (Math.max(Math.abs(dx), Math.abs(dy)) >= 30) {
		move(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 'right' : 'left') : (dy > 0 ? 'down' : 'up'));
	}
});

build();
newGame();

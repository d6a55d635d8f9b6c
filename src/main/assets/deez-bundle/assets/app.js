// Placeholder for the web app's script.
document.body.textContent = 'Garvinex';
